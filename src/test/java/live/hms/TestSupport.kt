/*
 * Shared Robolectric helpers: the application context, a fake front camera registered with the
 * shadow CameraManager, single-colour I420 frames built in memory, and a polling wait that fails
 * the test on timeout.
 */
package live.hms

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import org.robolectric.RuntimeEnvironment
import java.nio.ByteBuffer
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.webrtc.JavaI420Buffer
import org.webrtc.VideoFrame

val context: Context
    get() = RuntimeEnvironment.getApplication()

/** The host's part: a front camera, as a device would have. */
fun addFrontCamera() {
    val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
    shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
    shadowOf(context.getSystemService(CameraManager::class.java)).addCamera("1", characteristics)
}

/** A frame of one colour, as the camera would hand it to its track. */
fun i420Frame(width: Int, height: Int, y: Int, u: Int, v: Int): VideoFrame {
    fun plane(size: Int, value: Int) = ByteBuffer.allocateDirect(size).apply {
        repeat(size) { put(value.toByte()) }
        // Rewound because the fill loop left the position at the end; readers start from the first
        // byte.
        rewind()
    }
    // Chroma planes are half size rounded up in each direction: a 5x3 frame gives 3x2 chroma.
    val chroma = (width + 1) / 2
    val buffer = JavaI420Buffer.wrap(
        width, height, plane(width * height, y), width,
        plane(chroma * ((height + 1) / 2), u), chroma, plane(chroma * ((height + 1) / 2), v), chroma, null
    )
    return VideoFrame(buffer, 0, 0)
}

fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition() && System.currentTimeMillis() < end) {
        Thread.sleep(20)
    }
    // Checks once more after the loop, so a condition met just at the deadline still passes.
    assertTrue("condition not met in $timeoutMs ms", condition())
}
