/*
 * Holds the camera direction, front or back, as an enum nested in the video track settings.
 */
package live.hms.video.media.settings

class HMSVideoTrackSettings {
    enum class CameraFacing { FRONT, BACK }
}
