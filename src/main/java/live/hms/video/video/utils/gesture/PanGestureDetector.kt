/*
 * Feeds a view's touch events through Android's GestureDetector and passes each scroll step to the
 * MatrixManager, which applies the pan.
 */
package live.hms.video.video.utils.gesture

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import live.hms.video.video.utils.matrix.MatrixManager

/**
 * Turns drags into pan steps.
 */
class PanGestureDetector(context: Context, private val matrixManager: MatrixManager) :
    GestureDetector.SimpleOnGestureListener() {

    private val detector = GestureDetector(context, this)

    /** True for the events of a drag. */
    fun interceptTouch(event: MotionEvent): Boolean = detector.onTouchEvent(event)

    /**
     * Distances are previous minus current position since the last scroll, so dragging right gives
     * a negative distanceX.
     */
    override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        matrixManager.onPan(distanceX, distanceY)
        return true
    }
}
