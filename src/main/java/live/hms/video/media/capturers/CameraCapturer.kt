/*
 * Turns camera2 output into WebRTC frames. start opens the camera on a new HandlerThread; once it
 * opens, a capture session feeds an ImageReader through a repeating record request. Each image the
 * reader produces is copied plane by plane into a packed I420 buffer and pushed to the sink. stop
 * hands all closing work to that same thread and resets the fields at once, so start can be called
 * again straight away.
 */
package live.hms.video.media.capturers

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import java.nio.ByteBuffer
import live.hms.video.utils.HMSLogger
import org.webrtc.JavaI420Buffer
import org.webrtc.VideoFrame
import org.webrtc.VideoSink

/**
 * Captures one camera with Android's camera2 API: the camera is opened, a session is set up on an
 * ImageReader, and each image is handed to the sink as an I420 [VideoFrame]. All camera work runs
 * on the capturer's own thread.
 */
class CameraCapturer(
    private val context: Context,
    private val cameraId: String,
    private val sink: VideoSink,
    private val width: Int = 640,
    private val height: Int = 480
) {
    companion object {
        private const val TAG = "CameraCapturer"
    }

    /**
     * Null whenever the capturer is stopped; start uses thread as its "already running" flag.
     */
    private var thread: HandlerThread? = null
    private var handler: Handler? = null
    private var camera: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    private var reader: ImageReader? = null

    /**
     * Opens the camera. A capturer that is already started is left as it is.
     */
    @SuppressLint("MissingPermission")
    fun start() {
        if (thread != null) return
        val cameraThread = HandlerThread("camera-capturer").also { it.start() }
        val cameraHandler = Handler(cameraThread.looper)
        thread = cameraThread
        handler = cameraHandler
        // Holds at most two images in the camera's YUV_420_888 format, at width x height (640x480
        // unless the caller says otherwise).
        val imageReader = ImageReader.newInstance(width, height, ImageFormat.YUV_420_888, 2)
        reader = imageReader
        // acquireLatestImage drops any older queued images and returns null if there are none. use
        // closes the image after deliver, which frees a reader slot for the next frame.
        imageReader.setOnImageAvailableListener({ it.acquireLatestImage()?.use(::deliver) }, cameraHandler)
        val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        // The callbacks run on the camera thread. Without the camera permission, openCamera throws
        // a SecurityException.
        manager.openCamera(cameraId, object : CameraDevice.StateCallback() {
            override fun onOpened(device: CameraDevice) {
                camera = device
                // The session's only output is the reader's surface, so every captured image ends
                // up in deliver.
                device.createCaptureSession(listOf(imageReader.surface), object : CameraCaptureSession.StateCallback() {
                    override fun onConfigured(captureSession: CameraCaptureSession) {
                        session = captureSession
                        val request = device.createCaptureRequest(CameraDevice.TEMPLATE_RECORD)
                        request.addTarget(imageReader.surface)
                        // Keeps frames coming until the session is closed.
                        captureSession.setRepeatingRequest(request.build(), null, cameraHandler)
                    }

                    override fun onConfigureFailed(captureSession: CameraCaptureSession) {
                        HMSLogger.e(TAG, "Camera $cameraId: capture session failed")
                    }
                }, cameraHandler)
            }

            override fun onDisconnected(device: CameraDevice) {
                device.close()
            }

            override fun onError(device: CameraDevice, error: Int) {
                HMSLogger.e(TAG, "Camera $cameraId: error $error")
                device.close()
            }
        }, cameraHandler)
    }

    /**
     * Closes the session, the camera and the reader on the camera thread, then ends that thread.
     */
    fun stop() {
        // Calling stop on a stopped capturer does nothing.
        val cameraThread = thread ?: return
        // Takes a snapshot of the objects now, so the posted task closes these ones even if start
        // has since made new ones.
        val closingSession = session
        val closingCamera = camera
        val closingReader = reader
        handler?.post {
            closingSession?.close()
            closingCamera?.close()
            closingReader?.close()
            // The camera's own closing callbacks, already queued, still run before the thread ends.
            cameraThread.quitSafely()
        }
        // Cleared at once, before the posted closing work runs, so the next start builds a fresh
        // thread.
        thread = null
        handler = null
        session = null
        camera = null
        reader = null
    }

    /** Copies the image's YUV planes, whatever their strides, into a tightly packed I420 frame. */
    private fun deliver(image: Image) {
        // Rounds up for odd sizes: a 641x481 image has 321x241 chroma planes.
        val chromaWidth = (image.width + 1) / 2
        val chromaHeight = (image.height + 1) / 2
        val planes = image.planes.mapIndexed { index, plane ->
            val planeWidth = if (index == 0) image.width else chromaWidth
            val planeHeight = if (index == 0) image.height else chromaHeight
            val source = plane.buffer
            val packed = ByteBuffer.allocateDirect(planeWidth * planeHeight)
            for (row in 0 until planeHeight) {
                for (column in 0 until planeWidth) {
                    // Reads with the plane's own strides. For example, a chroma plane with
                    // rowStride 704 and pixelStride 2 gives row 3, column 5 at index 3*704 + 5*2 =
                    // 2122.
                    packed.put(source.get(row * plane.rowStride + column * plane.pixelStride))
                }
            }
            // Rewinds to position 0 so the I420 buffer reads from the start.
            packed.apply { rewind() }
        }
        // The buffers are tightly packed, so each stride equals its plane's width.
        val buffer = JavaI420Buffer.wrap(
            image.width, image.height,
            planes[0], image.width, planes[1], chromaWidth, planes[2], chromaWidth, null
        )
        // Rotation 0, with the image's timestamp in nanoseconds.
        val frame = VideoFrame(buffer, 0, image.timestamp)
        sink.onFrame(frame)
        // Released as soon as the sink returns, so a sink that keeps the frame must retain it
        // first.
        frame.release()
    }
}
