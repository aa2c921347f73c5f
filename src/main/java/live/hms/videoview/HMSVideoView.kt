package live.hms.videoview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import live.hms.video.media.tracks.HMSLocalVideoTrack
import live.hms.video.media.tracks.HMSRemoteVideoTrack
import live.hms.video.media.tracks.HMSVideoTrack
import live.hms.video.utils.SharedEglContext
import live.hms.videoview.common.VideoTrackManager
import org.webrtc.EglRenderer
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import kotlin.math.abs

/**
 * View to show video tracks
 * */
class HMSVideoView : SurfaceViewRenderer {

    /**
     * Built on first use. The lambdas hand the manager this view and callbacks that init the
     * renderer with the shared EGL context, release it, and clear its frame.
     */
    private val videoTrackManager: VideoTrackManager by lazy {
        VideoTrackManager({ this }, {
            init(SharedEglContext.context, it)
        }, {
            release()
        }, {
            clearImage()
        })
    }

    /** Current [RendererCommon.ScalingType]. */
    private var currentScalingType: RendererCommon.ScalingType? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet)

    /**
     * Function to set [HMSVideoTrack]
     *
     * @param videoTrack [HMSVideoTrack]
     * */
    fun addTrack(videoTrack: HMSVideoTrack) {
        if (videoTrack is HMSRemoteVideoTrack) {
            Log.i("HMSVIDEOVIEW", "TRACK%%TRACK ADDED trackID: " + videoTrack.trackId + " ssrc:" + videoTrack.ssrc + " ")
        }
        videoTrackManager.addTrack(videoTrack)
    }

    /**
     * Function to remove [HMSVideoTrack]
     * */
    fun removeTrack() {
        val track = getTrack()
        if (track is HMSRemoteVideoTrack) {
            Log.i("HMSVIDEOVIEW", "TRACK%%TRACK remove trackID: " + track.trackId + " ssrc:" + track.ssrc + " ")
        }
        videoTrackManager.removeTrack()
    }

    /**
     * Function to add [VideoViewStateChangeListener]
     *
     * @param videoViewStateChangeListener [VideoViewStateChangeListener]
     * */
    fun addVideoViewStateChangeListener(videoViewStateChangeListener: VideoViewStateChangeListener?) =
        videoTrackManager.setVideoViewStateChangeListener(videoViewStateChangeListener)

    /**
     * Function to capture Bitmap from a video frame
     *
     * @param onBitmap Lambda function receiving the captured bitmap
     * @param scale    Scale factor applied to the captured frame
     * */
    fun captureBitmap(onBitmap: (Bitmap) -> Unit, scale: Float = 1f) {
        val currentTrack = videoTrackManager.getCurrentTrack()
        if (currentTrack is HMSLocalVideoTrack) {
            // Local tracks capture at their max publish resolution, so scale is not applied on
            // this path.
            currentTrack.captureImageAtMaxPublishResolution { onBitmap(it) }
        } else {
            val frameListener = object : EglRenderer.FrameListener {
                override fun onFrame(bitmap: Bitmap) {
                    onBitmap(bitmap)
                    // The listener detaches itself after a delivered frame. Removal is posted to
                    // the main thread instead of being done inside the callback.
                    Handler(Looper.getMainLooper()).post { removeFrameListener(this) }
                }
            }
            addFrameListener(frameListener, scale)
        }
    }


    /**
     * Function to disable automatic simulcast layer selection
     *
     * @param isNoisyView [boolean]
     * */
    fun disableAutoSimulcastLayerSelect(isNoisyView: Boolean) {
        videoTrackManager.disableAutoSimulcastLayerSelect(isNoisyView)
    }

    /**
     * Manages the zoom and pan matrix
     * */
    private val zoomPanManager: ZoomPanManager by lazy {
        ZoomPanManager(context, object : ZoomPanManager.ZoomPanCallBack {
            override fun onMatrixUpdate(matrix: Matrix) {
                setAnimationMatrix(matrix)
            }
        })
    }

    /**
     * Function to show video in zoom and pan mode
     * */
    fun enableZoomAndPan(isEnable: Boolean) {
        // The frame rate limit is set to 60 whether zoom is being enabled or disabled.
        setFpsReduction(60f)
        zoomPanManager.enableZoomAndPan(isEnable)
    }

    /**
     * Function to get current track
     * */
    fun getTrack(): HMSVideoTrack? = videoTrackManager.getCurrentTrack()

    /**
     * Reports size changes to the track manager
     *
     * @param changed [boolean]
     * @param left    [int]
     * @param top     [int]
     * @param right   [int]
     * @param bottom  [int]
     * */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // abs makes the result independent of edge order. For example, left 10 and right 330 give
        // width 320.
        val width = abs(left - right)
        val height = abs(top - bottom)
        videoTrackManager.onSizeChanged(width, height)
    }

    /**
     * Passes the measured size to the zoom and pan manager
     *
     * @param widthMeasureSpec  [Int]
     * @param heightMeasureSpec [Int]
     * */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Passes the size just measured, not the raw measure specs.
        zoomPanManager.setContainerSize(measuredWidth, measuredHeight)
    }

    /**
     * Function to set scaling type
     *
     * @param scalingType Scaling type
     * */
    override fun setScalingType(scalingType: RendererCommon.ScalingType) {
        // Skips the renderer call when the type is unchanged. currentScalingType starts null, so
        // the first call always goes through.
        if (scalingType != currentScalingType) {
            super.setScalingType(scalingType)
            currentScalingType = scalingType
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Leaving the window always drops the current track through the manager.
        removeTrack()
    }

    /**
     * Function to detect touch
     * */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Zoom and pan get the event first. The default handling runs only when neither gesture
        // detector intercepts it.
        return zoomPanManager.shouldInterceptGesture(event) || super.onTouchEvent(event)
    }
}
