/*
 * Declares the HMSRoomUpdate enum type, which has no constants here.
 */
package live.hms.video.sdk.models.enums

enum class HMSRoomUpdate
