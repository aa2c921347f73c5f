/*
 * Both callbacks have empty default bodies, so implementers override only what they need.
 */
package live.hms.videoview

/**
 * What an [HMSVideoView] reports about the frames that reach it.
 */
interface VideoViewStateChangeListener {
    fun onResolutionChange(newWidth: Int, newHeight: Int) {}
    fun onFirstFrameRendered() {}
}
