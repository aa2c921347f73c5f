/*
 * The library's example: it plays an app's part under Robolectric, which stands in for the device
 * (camera, recorder, player, EGL), against the stand-in of the room's servers in stubs/. It is not
 * one of the tests; the README gives the command that runs it, with the region and the scores that
 * the stand-in sends.
 */
package live.hms.example

import android.app.Activity
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import java.io.File
import java.nio.ByteBuffer
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import live.hms.stubs.RoomServerStub
import live.hms.video.diagnostics.ConnectivityCheckListener
import live.hms.video.diagnostics.HMSAudioDeviceCheckListener
import live.hms.video.diagnostics.HMSCameraCheckListener
import live.hms.video.diagnostics.HMSDiagnostics
import live.hms.video.diagnostics.models.ConnectivityCheckResult
import live.hms.video.diagnostics.models.ConnectivityState
import live.hms.video.error.HMSException
import live.hms.video.media.tracks.HMSLocalVideoTrack
import live.hms.video.sdk.SDKDelegate
import live.hms.videoview.HMSVideoView
import live.hms.videoview.VideoViewStateChangeListener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.webrtc.JavaI420Buffer
import org.webrtc.VideoFrame

/**
 * Runs the whole example once, in order: the camera check, then the two audio checks, then the
 * connectivity check. Each step blocks until it is done, so a later check never overlaps an
 * earlier one.
 */
@RunWith(RobolectricTestRunner::class)
class DiagnosticsExample {
    /**
     * The region passed to startConnectivityCheck. It defaults to "in", which is one of the three
     * regions that the servers below are set up with.
     */
    private val region = System.getProperty("region", "in")
    /**
     * Parses the system property into integers, so "3, 5,4" gives [3, 5, 4]. A part that is not a
     * number throws NumberFormatException when the class is made.
     */
    private val scores = System.getProperty("scores", "3,5,4").split(",").map { it.trim().toInt() }
    /**
     * setup() takes the Activity through create, start and resume, so it can act as the SDK's
     * context and hold the video view.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * Moves Robolectric's main-looper clock forward by duration and runs whatever was posted for
     * that span; no real time passes.
     */
    private fun idle(duration: Duration) = shadowOf(Looper.getMainLooper()).idleFor(duration)

    @Test
    fun run() {
        // The servers start before their address is published, so every request from the checks
        // below finds them listening.
        val servers = RoomServerStub(setOf("in", "eu", "us"), scores).also { it.start() }
        System.setProperty("hms.api.base", servers.baseUrl)
        // The device's front camera, as the host gives it.
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
        // Registers id "1" as front-facing, so a search for the first front-facing camera finds
        // it.
        shadowOf(activity.getSystemService(CameraManager::class.java)).addCamera("1", characteristics)

        // One HMSDiagnostics serves all three checks; each one writes into its shared
        // result.deviceTestReport.
        val diagnostics = HMSDiagnostics(SDKDelegate(activity), "example-user")
        cameraCheck(diagnostics)
        audioChecks(diagnostics)
        connectivityCheck(diagnostics)
        // Stopped only after the last check returns.
        servers.stop()
    }

    private fun cameraCheck(diagnostics: HMSDiagnostics) {
        // Turns the callback into a blocking wait: it is completed either with the track or with
        // the error.
        val track = CompletableFuture<HMSLocalVideoTrack>()
        diagnostics.startCameraCheck(listener = object : HMSCameraCheckListener {
            override fun onVideoTrack(localVideoTrack: HMSLocalVideoTrack) {
                track.complete(localVideoTrack)
            }

            override fun onError(error: HMSException) {
                track.completeExceptionally(error)
            }
        })
        // Waits up to 10 s. A reported error comes back as an ExecutionException, and no callback
        // at all gives a TimeoutException.
        val cameraTrack = track.get(10, TimeUnit.SECONDS)
        println("Camera check: track ${cameraTrack.trackId}")
        val view = HMSVideoView(activity)
        activity.setContentView(view)
        view.addVideoViewStateChangeListener(object : VideoViewStateChangeListener {
            override fun onResolutionChange(newWidth: Int, newHeight: Int) {
                println("Video view: frame of ${newWidth}x$newHeight")
            }
        })
        // The listener, the track and the bitmap request are all in place before the single frame
        // is fed below.
        view.addTrack(cameraTrack)
        view.enableZoomAndPan(true)
        view.captureBitmap({ println("Video view: captured a ${it.width}x${it.height} bitmap") })
        // The host's camera sends no images, so one frame is fed where the camera would.
        val plane = { size: Int, value: Int -> ByteBuffer.allocateDirect(size).apply { repeat(size) { put(value.toByte()) }; rewind() } }
        // A 64x48 frame: the luma plane has stride 64, and each chroma plane is 32x24 with stride
        // 32. onFrame sends it to the track's sinks and to any pending image captures, which is
        // the same path that CameraCapturer.deliver uses.
        cameraTrack.onFrame(VideoFrame(JavaI420Buffer.wrap(64, 48, plane(64 * 48, 81), 64, plane(32 * 24, 90), 32, plane(32 * 24, 240), 32, null), 0, 0))
        diagnostics.stopCameraCheck()
        // passed is printed as null if the check never set it.
        println("Camera check: ${diagnostics.result.deviceTestReport.videoInputReport}")
    }

    private fun audioChecks(diagnostics: HMSDiagnostics) {
        var levels = 0
        diagnostics.startMicCheck(activity, object : HMSAudioDeviceCheckListener {
            override fun onAudioLevelChanged(value: Int) {
                levels++
            }

            override fun onSuccess() {
                println("Mic check: recording")
            }

            override fun onError(error: HMSException) {
                println("Mic check: $error")
            }
        })
        // Gives the mic check 100 ms of looper time to report levels before it is stopped.
        idle(Duration.ofMillis(100))
        diagnostics.stopMicCheck()
        println("Mic check: $levels level updates, ${diagnostics.result.deviceTestReport.audioInputReport}")

        // The host's player is told of the recording that it is to play.
        val recording = File(activity.cacheDir, "MediaUtil#micAvailTestFile").absolutePath
        // Robolectric's player fails a data source it has no MediaInfo for. This entry gives a
        // 1000 ms clip with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recording), ShadowMediaPlayer.MediaInfo(1000, 0))
        diagnostics.startSpeakerCheck()
        idle(Duration.ofMillis(100))
        diagnostics.stopSpeakerCheck()
        println("Speaker check: ${diagnostics.result.deviceTestReport.audioOutputReport}")
    }

    private fun connectivityCheck(diagnostics: HMSDiagnostics) {
        val completed = CompletableFuture<ConnectivityCheckResult>()
        // Guarded by synchronized because the listener may be called from a thread other than the
        // one running the example.
        val states = mutableListOf<ConnectivityState>()
        diagnostics.startConnectivityCheck(region, object : ConnectivityCheckListener {
            override fun onConnectivityStateChanged(state: ConnectivityState) {
                println("Connectivity check: $state")
                synchronized(states) { states.add(state) }
            }

            override fun onCompleted(result: ConnectivityCheckResult) {
                completed.complete(result)
            }
        })
        // Gives the room a few seconds of real time, then lets the check's own 20 s timer end it.
        val end = System.currentTimeMillis() + 3000
        // Checks every 50 ms, for up to 3000 ms of real time, so work on other threads can move
        // the check forward.
        while (!completed.isDone && System.currentTimeMillis() < end) {
            Thread.sleep(50)
        }
        idle(Duration.ofSeconds(20))
        // Throws a TimeoutException if onCompleted has not come within 10 s.
        println("Connectivity check: ${completed.get(10, TimeUnit.SECONDS)}")
    }
}
