/*
 * Feeds touch events to Android's ScaleGestureDetector and passes each pinch step's focus and
 * scale factor to the MatrixManager.
 */
package live.hms.video.video.utils.gesture

import android.content.Context
import android.graphics.PointF
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import live.hms.video.video.utils.matrix.MatrixManager

/**
 * Turns pinches into zoom steps about the pinch's focus.
 */
class ZoomGestureDetector(context: Context, private val matrixManager: MatrixManager) :
    ScaleGestureDetector.SimpleOnScaleGestureListener() {

    private val detector = ScaleGestureDetector(context, this)

    /** True while a pinch is in progress. */
    fun interceptTouch(event: MotionEvent): Boolean {
        // Every event goes to the detector, even outside a pinch, because it needs the
        // pointer-down events to notice one starting.
        detector.onTouchEvent(event)
        return detector.isInProgress
    }

    override fun onScale(detector: ScaleGestureDetector): Boolean {
        // scaleFactor is this step's span over the last one: 180 to 198 px gives 1.1.
        matrixManager.onZoom(PointF(detector.focusX, detector.focusY), detector.scaleFactor)
        return true
    }
}
