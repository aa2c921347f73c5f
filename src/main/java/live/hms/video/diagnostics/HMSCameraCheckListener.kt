/*
 * Camera check callbacks: the local video track once it exists, or an HMSException instead.
 */
package live.hms.video.diagnostics

import live.hms.video.error.HMSException
import live.hms.video.media.tracks.HMSLocalVideoTrack

interface HMSCameraCheckListener {
    fun onVideoTrack(localVideoTrack: HMSLocalVideoTrack)
    fun onError(error: HMSException)
}
