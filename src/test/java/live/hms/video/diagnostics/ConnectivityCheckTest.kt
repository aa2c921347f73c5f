/*
 * Runs the diagnostics connectivity check against RoomServerStub on a local port. hms.api.base
 * points at the stub for each test and is cleared afterwards. The tests check the order of
 * reported states, the signalling and media reports, the time-weighted quality score, a rejected
 * region and a rejoin after the server drops its sockets.
 */
package live.hms.video.diagnostics

import android.os.Looper
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import live.hms.addFrontCamera
import live.hms.context
import live.hms.stubs.RoomServerStub
import live.hms.video.diagnostics.models.ConnectivityCheckResult
import live.hms.video.diagnostics.models.ConnectivityState
import live.hms.video.diagnostics.models.ConnectivityState.*
import live.hms.video.sdk.SDKDelegate
import live.hms.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConnectivityCheckTest {
    private var stub: RoomServerStub? = null
    /**
     * A thread-safe list, since state callbacks may come from threads other than the test's.
     */
    private val states = CopyOnWriteArrayList<ConnectivityState>()
    private val completed = CompletableFuture<ConnectivityCheckResult>()
    private val listener = object : ConnectivityCheckListener {
        override fun onConnectivityStateChanged(state: ConnectivityState) {
            states.add(state)
        }

        override fun onCompleted(result: ConnectivityCheckResult) {
            completed.complete(result)
        }
    }

    private fun startCheck(region: String, scores: List<Int>): HMSDiagnostics {
        // The stub knows only region "in" and sends the given scores after each join.
        stub = RoomServerStub(setOf("in"), scores).also { it.start() }
        // Set before HMSDiagnostics makes any request; HMSApiBase reads it at each use.
        System.setProperty("hms.api.base", stub!!.baseUrl)
        // A front camera lets the check capture and publish media.
        addFrontCamera()
        return HMSDiagnostics(SDKDelegate(context), "user").also { it.startConnectivityCheck(region, listener) }
    }

    @After
    fun tearDown() {
        // Cleared so that later tests fall back to the default host.
        System.clearProperty("hms.api.base")
        stub?.stop()
    }

    @Test
    fun checkRunsThroughEveryStateAndReports() {
        // The last score equals the mean, so padding by time leaves the average as it is.
        val diagnostics = startCheck("in", listOf(3, 5, 4))
        // Waits for ICE and for stats, so the reports asserted below are filled.
        waitUntil { ICE_ESTABLISHED in states && diagnostics.result.mediaServerReport.stats != null }
        // Stopping a mic check keeps the 20 second timer, which ends the check.
        diagnostics.stopMicCheck()
        // Twenty seconds of main-looper time fire that timer at once instead of waiting in real
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        val result = completed.get(10, TimeUnit.SECONDS)

        // Each state appears once, in this order, with COMPLETED last.
        assertEquals(listOf(STARTING, INIT_FETCHED, SIGNAL_CONNECTED, MEDIA_CAPTURED, MEDIA_PUBLISHED, ICE_ESTABLISHED, COMPLETED), states)
        assertTrue(result.signallingReport.isInitConnected && result.signallingReport.isConnected)
        // The signalling URL is the stub's init endpoint: the base with http turned into ws, plus
        // /ws.
        assertEquals("${stub!!.baseUrl.replace("http", "ws")}/ws", result.signallingReport.websocketUrl)
        with(result.mediaServerReport) {
            assertTrue(publishIceCandidatesGathered.isNotEmpty() && subscribeIceCandidatesGathered.isNotEmpty())
            assertTrue(publishIceCandidatesGathered.all { it.sdp.endsWith("typ host") })
            assertTrue(publishICEConnected && subcribeICEConnected)
            assertTrue(stats!!.bytesSent > 0 && stats!!.bytesReceived > 0 && stats!!.roundTripTimeMs != null)
            // The mean of 3, 5 and 4 is 4, and padding repeats the last score of 4, so the result
            // stays exactly 4.
            assertEquals(4f, connectionQualityScore)
        }
        assertTrue(result.errors.isEmpty())
    }

    @Test
    fun unknownRegionCompletesWithTheHttpError() {
        // The stub answers 400 for a region it doesn't know; the check must end right after
        // STARTING with that code as its only error.
        startCheck("mars", listOf(4))
        val result = completed.get(10, TimeUnit.SECONDS)
        assertEquals(listOf(STARTING, COMPLETED), states)
        assertEquals(400, result.errors.single().code)
    }

    @Test
    fun scoresAreWeightedByTimeAndALostSocketRejoins() {
        val diagnostics = startCheck("in", listOf(5, 1))
        waitUntil { ICE_ESTABLISHED in states }
        // Lets just over two seconds pass on the real clock with the first connection up, so
        // time-based padding can add entries for the score of 1.
        Thread.sleep(2100)
        stub!!.dropSockets()
        // onReconnecting pads the last score for the two seconds; the rejoin gets the scores again.
        waitUntil { diagnostics.result.networkQualityValues.count { it == 5f } == 2 }
        val values = diagnostics.result.networkQualityValues.toList()
        // Cuts at the last 5, which the rejoin's first score adds, to keep the first connection's
        // values.
        val firstRun = values.subList(0, values.lastIndexOf(5f))
        assertEquals(5f, firstRun.first())
        // One 5, then at least three 1s from the score and its padding.
        assertTrue(firstRun.size >= 4 && firstRun.drop(1).all { it == 1f })
        // With one 5 against several 1s the average falls below 3; for example, 5, 1, 1, 1 gives
        // 2.
        assertTrue(diagnostics.result.mediaServerReport.connectionQualityScore!! < 3f)
        diagnostics.stopConnectivityCheck()
        // Stopping by hand is expected to complete with no errors, the lost socket included.
        assertTrue(completed.get(10, TimeUnit.SECONDS).errors.isEmpty())
    }
}
