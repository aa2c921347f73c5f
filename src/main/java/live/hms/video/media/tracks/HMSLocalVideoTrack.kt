/*
 * A local camera track that is its own capturer's sink: every camera frame enters onFrame, goes
 * out to the sinks added to it, and also serves any image captures waiting in the queue. A capture
 * request is only queued; it is answered by the next frame that arrives, which is converted to an
 * ARGB Bitmap once and shared by every caller waiting at that moment.
 */
package live.hms.video.media.tracks

import android.content.Context
import android.graphics.Bitmap
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import live.hms.video.media.capturers.CameraCapturer
import org.webrtc.VideoFrame

/**
 * The local camera's track. Its capturer hands it the camera's frames.
 */
class HMSLocalVideoTrack(context: Context, cameraId: String) : HMSVideoTrack(UUID.randomUUID().toString()) {

    /**
     * Made with this track as its sink; frames only flow after capturer.start().
     */
    val capturer = CameraCapturer(context, cameraId, this)

    /**
     * A concurrent queue, so callbacks can be added from any thread while frames arrive on the
     * camera thread.
     */
    private val pendingCaptures = ConcurrentLinkedQueue<(Bitmap) -> Unit>()

    fun stopCapturing() {
        capturer.stop()
    }

    /**
     * Gives the next frame, at the size that the camera captures and publishes, as a Bitmap.
     */
    fun captureImageAtMaxPublishResolution(onBitmap: (Bitmap) -> Unit) {
        pendingCaptures.add(onBitmap)
    }

    override fun onFrame(frame: VideoFrame) {
        // The frame goes to the sinks before any conversion, so capture requests never delay them.
        super.onFrame(frame)
        // With nothing waiting, no Bitmap is built.
        if (pendingCaptures.isEmpty()) return
        val bitmap = toBitmap(frame)
        while (true) {
            // poll removes each callback, so every request is answered exactly once; callbacks
            // added while this loop runs get the same Bitmap.
            val onBitmap = pendingCaptures.poll() ?: break
            onBitmap(bitmap)
        }
    }

    /** Converts the frame's I420 pixels to ARGB with the BT.601 coefficients. */
    private fun toBitmap(frame: VideoFrame): Bitmap {
        // toI420 gives a buffer that this method owns and releases below.
        val i420 = frame.buffer.toI420()!!
        val width = i420.width
        val height = i420.height
        val pixels = IntArray(width * height)
        for (y in 0 until height) {
            for (x in 0 until width) {
                // Worked values: Y=16 gives luma 0, and Y=235 with U=V=128 gives 1.164*219 =
                // 254.9, so red, green and blue are each 254. coerceIn clamps any result outside
                // 0..255.
                val luma = 1.164f * ((i420.dataY.get(y * i420.strideY + x).toInt() and 0xff) - 16)
                // Each chroma sample covers a 2x2 block, hence y/2 and x/2.
                val u = (i420.dataU.get(y / 2 * i420.strideU + x / 2).toInt() and 0xff) - 128
                val v = (i420.dataV.get(y / 2 * i420.strideV + x / 2).toInt() and 0xff) - 128
                val red = (luma + 1.596f * v).toInt().coerceIn(0, 255)
                val green = (luma - 0.392f * u - 0.813f * v).toInt().coerceIn(0, 255)
                val blue = (luma + 2.017f * u).toInt().coerceIn(0, 255)
                pixels[y * width + x] = (0xff shl 24) or (red shl 16) or (green shl 8) or blue
            }
        }
        i420.release()
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }
}
