/*
 * Drives HMSVideoView's zoom and pan with synthetic multi-touch events on a 400x400 layout and
 * reads the view's animationMatrix. The matrix holds the inverse of the zoom and the visible
 * window's offset as a fraction of the view. The tests check that a pinch about the centre zooms
 * within MIN_ZOOM and MAX_ZOOM, that a drag pans by the distance moved and stops at the edges, and
 * that touches are ignored while zoom is off.
 */
package live.hms.videoview

import android.graphics.Matrix
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import live.hms.context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ZoomPanTest {
    private val view = HMSVideoView(context)
    /**
     * One down time is shared by every event that the tests build.
     */
    private val downTime = SystemClock.uptimeMillis()

    @Before
    fun layOut() {
        val size = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY)
        view.measure(size, size)
        // The layout gives the view its 400 px sides, which the pan step is divided by.
        view.layout(0, 0, 400, 400)
    }

    private fun event(action: Int, vararg points: Pair<Float, Float>): MotionEvent {
        val properties = Array(points.size) { MotionEvent.PointerProperties().apply { id = it } }
        val coords = Array(points.size) { MotionEvent.PointerCoords().apply { x = points[it].first; y = points[it].second } }
        return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, points.size, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
    }

    /**
     * Both fingers sit symmetrically about (200, 200), so the focus stays at the centre while the
     * span goes from 2*from to 2*to in five moves; for example, pinch(90, 180) spreads 180 px to
     * 360 px.
     */
    private fun pinch(from: Float, to: Float) {
        view.onTouchEvent(event(MotionEvent.ACTION_DOWN, 200f - from to 200f))
        // POINTER_DOWN with index 1 shifted into the action adds the second finger.
        view.onTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200f - from to 200f, 200f + from to 200f))
        for (step in 1..5) {
            val span = from + (to - from) * step / 5
            view.onTouchEvent(event(MotionEvent.ACTION_MOVE, 200f - span to 200f, 200f + span to 200f))
        }
        view.onTouchEvent(event(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200f - to to 200f, 200f + to to 200f))
        view.onTouchEvent(event(MotionEvent.ACTION_UP, 200f - to to 200f))
    }

    private fun matrixValues() = FloatArray(9).also { view.animationMatrix!!.getValues(it) }

    @Test
    fun pinchZoomsAboutItsFocusWithinTheLimits() {
        view.enableZoomAndPan(true)
        // Doubling the span zooms by up to 2, so the scale should be near 0.5, below the 0.7
        // bound.
        pinch(90f, 180f)
        val zoomed = matrixValues()
        // The matrix holds 1/zoom; zooming about the centre keeps the centre, so the visible
        // window starts at (1 - 1/zoom) / 2.
        assertTrue(zoomed[Matrix.MSCALE_X] > 1f / ZoomPanManager.MAX_ZOOM && zoomed[Matrix.MSCALE_X] < 0.7f)
        assertEquals((1 - zoomed[Matrix.MSCALE_X]) / 2, zoomed[Matrix.MTRANS_X], 0.001f)

        // Further spreads of 180 to 380 px push past the limit, so the scale is held at
        // 1/MAX_ZOOM.
        repeat(2) { pinch(90f, 190f) }
        assertEquals(1f / ZoomPanManager.MAX_ZOOM, matrixValues()[Matrix.MSCALE_X], 0.001f)
        // Pinching in twice brings the scale back to the MIN_ZOOM bound.
        repeat(2) { pinch(190f, 90f) }
        assertEquals(1f / ZoomPanManager.MIN_ZOOM, matrixValues()[Matrix.MSCALE_X], 0.001f)
    }

    @Test
    fun dragPansWithinTheBounds() {
        view.enableZoomAndPan(true)
        pinch(90f, 180f)
        val zoomed = matrixValues()
        // One finger down at the centre starts a drag after the pinch has ended.
        view.onTouchEvent(event(MotionEvent.ACTION_DOWN, 200f to 200f))
        assertTrue(view.onTouchEvent(event(MotionEvent.ACTION_MOVE, 180f to 190f)))
        val scale = zoomed[Matrix.MSCALE_X]
        // distanceX is 200 - 180 = 20 px, which moves the window by scale * 20 / 400; a scale of
        // 0.5 gives 0.025.
        assertEquals(zoomed[Matrix.MTRANS_X] + scale * 20f / 400, matrixValues()[Matrix.MTRANS_X], 0.001f)
        view.onTouchEvent(event(MotionEvent.ACTION_MOVE, -2000f to -2000f))
        val clamped = matrixValues()
        // Clamped so the window's far edge sits at 1; a scale of 0.5 gives an offset of 0.5,
        // showing 0.5 to 1.
        assertEquals(1 - scale, clamped[Matrix.MTRANS_X], 0.001f)
        assertEquals(1 - scale, clamped[Matrix.MTRANS_Y], 0.001f)
    }

    @Test
    fun withZoomOffNoTouchIsTaken() {
        // With zoom and pan never enabled, the view declines the touch stream.
        assertFalse(view.onTouchEvent(event(MotionEvent.ACTION_DOWN, 200f to 200f)))
        assertFalse(view.onTouchEvent(event(MotionEvent.ACTION_MOVE, 100f to 100f)))
        // Either no matrix was set or it is the identity, so no zoom or pan was applied.
        assertTrue(view.animationMatrix == null || view.animationMatrix!!.isIdentity)
    }
}
