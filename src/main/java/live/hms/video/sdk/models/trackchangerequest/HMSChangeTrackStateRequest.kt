/*
 * Declares the HMSChangeTrackStateRequest type, with no members or behaviour here.
 */
package live.hms.video.sdk.models.trackchangerequest

class HMSChangeTrackStateRequest
