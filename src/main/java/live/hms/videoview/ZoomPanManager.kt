/*
 * Turns touch gestures into a zoom and pan transform matrix and hands each new matrix to the owner
 * through the callback. Touch events reach the zoom and pan detectors only after zooming is
 * enabled. Both detectors drive one matrix manager, which reports each update back here through
 * onMatrixUpdate. The owner passes in the measured container size.
 */
package live.hms.videoview

import android.content.Context
import android.graphics.Matrix
import android.view.MotionEvent
import live.hms.video.video.utils.gesture.PanGestureDetector
import live.hms.video.video.utils.gesture.ZoomGestureDetector
import live.hms.video.video.utils.matrix.MatrixManager

class ZoomPanManager(
    context: Context,
    private val zoomPanCallBack: ZoomPanCallBack
) : MatrixManager.Callback {

    interface ZoomPanCallBack {
        fun onMatrixUpdate(matrix: Matrix)
    }

    companion object {
        val MAX_ZOOM = 3.0f
        val MIN_ZOOM = 1.0f
    }

    /**
     * Shared by both gesture detectors, so zoom and pan change the same matrix.
     */
    private val matrixManager: MatrixManager by lazy { MatrixManager(this, this) }

    private val zoomGestureDetector: ZoomGestureDetector by lazy { ZoomGestureDetector(context, matrixManager) }

    private val panGestureDetector: PanGestureDetector by lazy { PanGestureDetector(context, matrixManager) }

    internal var zoomLimit: Float = MAX_ZOOM

    internal var isZoomEnabled = false


    override fun onMatrixUpdate(matrix: Matrix) {
        zoomPanCallBack.onMatrixUpdate(matrix)
    }

    internal fun setContainerSize(width: Int, height: Int) {
        matrixManager.setContainerSize(width.toFloat(), height.toFloat(), true)
    }

    internal fun setMaxZoom(maxZoom: Float) {
        zoomLimit = maxZoom
    }

    internal fun enableZoomAndPan(isEnable: Boolean) {
        isZoomEnabled = isEnable
    }

    internal fun shouldInterceptGesture(event: MotionEvent): Boolean {
        return if (isZoomEnabled) {
            // Both detectors are called before their results are combined, so the pan detector
            // still sees the event when zoom intercepts it; a plain || would skip it.
            val zoomIntercept = zoomGestureDetector.interceptTouch(event)
            val panIntercept = panGestureDetector.interceptTouch(event)
            zoomIntercept || panIntercept
        } else {
            false
        }
    }

    internal fun resetZoomAndPan() {
        matrixManager.reset()
    }
}
