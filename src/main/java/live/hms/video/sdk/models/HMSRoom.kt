/*
 * Holds a room id; as a data class it compares by roomId.
 */
package live.hms.video.sdk.models

data class HMSRoom(val roomId: String)
