/*
 * Declares the HMSPeer type, which has no members or behaviour here.
 */
package live.hms.video.sdk.models

class HMSPeer
