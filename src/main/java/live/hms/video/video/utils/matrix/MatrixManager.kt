/*
 * Keeps one transform over coordinates normalized to the container, where the matrix scale is the
 * inverse of the zoom level, and updates it from pinch zoom and pan gestures. onZoom and onPan
 * turn pixel input into fractions of the container size and fold the step into outputMatrix.
 * limitToBoundary then clamps the translation and passes the matrix to the Callback.
 * setContainerSize must first supply positive sizes; until then gestures are dropped.
 */
package live.hms.video.video.utils.matrix

import android.graphics.Matrix
import android.graphics.PointF
import live.hms.videoview.ZoomPanManager

class MatrixManager(private val zoomPanManager: ZoomPanManager,private val callback:Callback) {
    val TAG = "MatrixManager"


    private var containerWidth = 0f
    private var containerHeight = 0f
    private val totalWidth = 1f

    private val scaleMatrix = Matrix()
    private val outputMatrix = Matrix()
    private val boundaryFixMatrix = Matrix()
    private val value = FloatArray(9)

    private fun applyScale(point: PointF, scale: Float) {
        val focusX = (point.x / containerWidth)
        // Y is flipped, so the focus is measured from the bottom edge of the container.
        val focusY = (1 - (point.y / containerHeight))

        outputMatrix.getValues(value)

        // The matrix stores 1/zoom, so inverting MSCALE_X gives the zoom; a scale entry of 0.5
        // means zoom 2.
        val currentZoom = 1f/value[Matrix.MSCALE_X]
        // Clamps the step so zoom stays between MIN_ZOOM and zoomLimit; zoom 2, step 1.5 and
        // maximum 2.5 give step 1.25.
        val validScale = applyScaleWithLimit(currentZoom,scale)
        // The step is inverted back because shrinking the sampled region enlarges the image.
        val finalScale = 1f/validScale

        scaleMatrix.reset()
        // Translating, scaling, then translating back scales about the focus point, so that point
        // stays fixed on screen.
        scaleMatrix.preTranslate(focusX, focusY)
        scaleMatrix.preScale(finalScale, finalScale)
        scaleMatrix.preTranslate(-focusX, -focusY)
        outputMatrix.preConcat(scaleMatrix)
        limitToBoundary()
    }



    private fun limitToBoundary(){
        outputMatrix.getValues(value)

        val translateX = value[Matrix.MTRANS_X]
        val translateY = value[Matrix.MTRANS_Y]
        val zoom = 1f/value[Matrix.MSCALE_X]
        var isFixed = false

        boundaryFixMatrix.reset()

        if(translateX<0){
            val overflow = -translateX
            boundaryFixMatrix.postTranslate(overflow,0f)
            isFixed = true
        }

        if(translateY<0){
            val overflow = -translateY
            boundaryFixMatrix.postTranslate(0f, overflow)
            isFixed = true
        }

        // Both axes are normalized to the same extent, so one limit serves for x and y
        val maxTranslate = totalWidth - totalWidth/zoom
        // At zoom 2 the limit is 1 - 1/2 = 0.5, so a translation of 0.7 is pulled back by 0.2.
        if(translateX>maxTranslate){
            val overflow = translateX - maxTranslate

            boundaryFixMatrix.postTranslate(-overflow,0f)
            isFixed = true
        }

        if(translateY>maxTranslate){
            val overflow = translateY - maxTranslate
            boundaryFixMatrix.postTranslate(0f, -overflow)
            isFixed = true
        }

        if(isFixed){
            outputMatrix.postConcat(boundaryFixMatrix)
        }

        outputMatrix.getValues(value)

        callback.onMatrixUpdate(outputMatrix)

    }

    internal fun onPan(distanceX: Float, distanceY: Float) {
        if(containerWidth == 0f || containerHeight==0f)
            return
        val dy = (distanceY / containerHeight).coerceIn(-1f, 1f)
        val dx = (distanceX / containerWidth).coerceIn(-1f, 1f)
        // preTranslate applies before the scale, so the shift is multiplied by 1/zoom; at zoom 2 a
        // full-width drag moves 0.5.
        outputMatrix.preTranslate(dx,dy)
        limitToBoundary()
    }


    private fun applyScaleWithLimit(original:Float, scale:Float,targetMax:Float=zoomPanManager.zoomLimit,targetMin:Float= ZoomPanManager.MIN_ZOOM):Float{
        var newScale = scale

        val newValue = original*newScale
        if(newValue>targetMax){
            newScale = targetMax/original
        }
        val cappedValue = original*newScale
        // The minimum is checked after the maximum cap, so it wins if the bounds cross.
        if(cappedValue<targetMin){
            newScale = targetMin/original
        }
        return newScale
    }
    internal fun onZoom(currentFocusPoint: PointF, scale: Float)  {
        if(containerWidth == 0f || containerHeight == 0f) {
            return
        }
        applyScale(currentFocusPoint, scale)

    }

    internal fun reset(){
        // The identity matrix means zoom 1 with no offset.
        outputMatrix.reset()
        callback.onMatrixUpdate(outputMatrix)
    }

    internal fun setContainerSize(w: Float, h: Float, isResize:Boolean) {

        // Non-positive sizes are ignored, so the gesture handlers never divide by zero.
        if(w <= 0f || h <=0f) {
            return
        }

        if(w!=containerWidth || h != containerHeight || isResize) {
            containerWidth = w
            containerHeight = h
        }
    }

    interface Callback {
        fun onMatrixUpdate(matrix: Matrix)
    }
}
