/*
 * Keeps at most one video track attached to a renderer lent by the owning view's lambdas. addTrack
 * detaches any earlier track before initialising the renderer with this manager as its event
 * listener; removeTrack undoes this. Renderer events go to the optional listener, and view sizes
 * pick a simulcast layer for remote tracks.
 */
package live.hms.videoview.common

import kotlin.math.max
import live.hms.video.media.tracks.HMSRemoteVideoTrack
import live.hms.video.media.tracks.HMSVideoTrack
import live.hms.videoview.VideoViewStateChangeListener
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer

/**
 * Joins one track at a time to a view's renderer. The lambdas give the view and init, release and
 * clear its renderer.
 */
class VideoTrackManager(
    private val view: () -> SurfaceViewRenderer,
    private val initRenderer: (RendererCommon.RendererEvents) -> Unit,
    private val releaseRenderer: () -> Unit,
    private val clearFrame: () -> Unit
) : RendererCommon.RendererEvents {

    private var currentTrack: HMSVideoTrack? = null
    private var listener: VideoViewStateChangeListener? = null
    private var isAutoLayerSelectDisabled = false
    private var width = 0
    private var height = 0

    /** Inits the renderer and adds the view as the track's sink, in place of any earlier track. */
    fun addTrack(track: HMSVideoTrack) {
        // Re-adding the current track returns early, so its renderer isn't released and rebuilt.
        if (track === currentTrack) return
        // Releases the renderer held for an earlier track before initRenderer runs.
        removeTrack()
        initRenderer(this)
        currentTrack = track
        track.addSink(view())
        // Until onSizeChanged reports a non-zero size this does nothing; that later call picks the
        // layer.
        selectLayer()
    }

    /** Stops the frames, clears the last one and releases the renderer. */
    fun removeTrack() {
        // With no track attached nothing is cleared or released, so extra calls do nothing.
        val track = currentTrack ?: return
        track.removeSink(view())
        currentTrack = null
        clearFrame()
        releaseRenderer()
    }

    fun getCurrentTrack(): HMSVideoTrack? = currentTrack

    fun setVideoViewStateChangeListener(listener: VideoViewStateChangeListener?) {
        this.listener = listener
    }

    fun disableAutoSimulcastLayerSelect(isDisabled: Boolean) {
        isAutoLayerSelectDisabled = isDisabled
    }

    fun onSizeChanged(width: Int, height: Int) {
        this.width = width
        this.height = height
        selectLayer()
    }

    /** Asks a remote track for the smallest layer that covers the view's longer side. */
    private fun selectLayer() {
        val track = currentTrack as? HMSRemoteVideoTrack ?: return
        if (isAutoLayerSelectDisabled || width == 0 || height == 0) return
        val side = max(width, height)
        // First layer in declaration order whose maxSide is at least the longer side, else HIGH; a
        // 320x180 view gives 320, which the tests expect to map to LOW.
        track.layer = HMSRemoteVideoTrack.Layer.values().firstOrNull { side <= it.maxSide }
            ?: HMSRemoteVideoTrack.Layer.HIGH
    }

    override fun onFirstFrameRendered() {
        listener?.onFirstFrameRendered()
    }

    override fun onFrameResolutionChanged(videoWidth: Int, videoHeight: Int, rotation: Int) {
        listener?.onResolutionChange(videoWidth, videoHeight)
    }
}
