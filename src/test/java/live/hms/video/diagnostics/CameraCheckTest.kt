/*
 * Checks the camera part of diagnostics. With a front camera registered, the listener gets a local
 * track and the video input report passes. With none, onError fires with code 3001 and the report
 * fails. The listener completes a CompletableFuture, so the test thread can wait on callbacks that
 * may come from other threads.
 */
package live.hms.video.diagnostics

import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import live.hms.addFrontCamera
import live.hms.context
import live.hms.video.error.HMSException
import live.hms.video.media.tracks.HMSLocalVideoTrack
import live.hms.video.sdk.SDKDelegate
import live.hms.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CameraCheckTest {
    /**
     * Either callback completes it, so get() returns the track or throws.
     */
    private val track = CompletableFuture<HMSLocalVideoTrack>()
    private val listener = object : HMSCameraCheckListener {
        override fun onVideoTrack(localVideoTrack: HMSLocalVideoTrack) {
            track.complete(localVideoTrack)
        }

        override fun onError(error: HMSException) {
            track.completeExceptionally(error)
        }
    }

    @Test
    fun frontCameraTrackIsHandedOverAndPasses() {
        addFrontCamera()
        val diagnostics = HMSDiagnostics(SDKDelegate(context), "user")
        diagnostics.startCameraCheck(listener = listener)
        assertNotNull(track.get(10, TimeUnit.SECONDS))
        // The report may be set after the track arrives, so it is polled rather than read once.
        waitUntil { diagnostics.result.deviceTestReport.videoInputReport.passed == true }
        diagnostics.stopCameraCheck()
    }

    @Test
    fun noCameraGivesAnError() {
        val diagnostics = HMSDiagnostics(SDKDelegate(context), "user")
        diagnostics.startCameraCheck(listener = listener)
        waitUntil { track.isCompletedExceptionally }
        waitUntil { diagnostics.result.deviceTestReport.videoInputReport.passed == false }
        // get() wraps the listener's exception in an ExecutionException, so the HMSException is
        // its cause.
        val error = runCatching { track.get() }.exceptionOrNull()!!.cause as HMSException
        assertEquals(3001, error.code)
    }
}
