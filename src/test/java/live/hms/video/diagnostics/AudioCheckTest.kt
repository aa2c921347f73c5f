/*
 * Robolectric tests of the diagnostics mic and speaker checks. The mic check must report success
 * at once, then poll levels on the main looper until stopped. The speaker check must play the
 * recorded file with one player, ignore repeat starts and allow a retry after a stop or an error.
 * A second test swaps in a failing recorder shadow and expects error 3001 and failed reports.
 * Listener callbacks are counted in fields that the tests read after driving the main looper by
 * hand.
 */
package live.hms.video.diagnostics

import android.media.AudioManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Looper
import java.io.File
import java.io.IOException
import java.time.Duration
import live.hms.context
import live.hms.video.error.HMSException
import live.hms.video.sdk.SDKDelegate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class AudioCheckTest {
    /**
     * Fields that the listener writes; each test reads them after driving the main looper.
     */
    private var levels = 0
    private var successes = 0
    private var error: HMSException? = null
    private val listener = object : HMSAudioDeviceCheckListener {
        override fun onAudioLevelChanged(value: Int) {
            levels++
        }

        override fun onSuccess() {
            successes++
        }

        override fun onError(error: HMSException) {
            this@AudioCheckTest.error = error
        }
    }

    /**
     * The file that the mic check is expected to record to; the speaker check plays it back from
     * this path.
     */
    private val recording get() = File(context.cacheDir, "MediaUtil#micAvailTestFile").absolutePath

    /**
     * Advances the main looper's clock by ms and runs the tasks that fall due, which drives the
     * check's timed work.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun micRecordsAndPollsThenTheSpeakerPlaysTheRecordingOnce() {
        val diagnostics = HMSDiagnostics(SDKDelegate(context), "user")
        val audioManager = context.getSystemService(AudioManager::class.java)!!
        // Setting up diagnostics is expected to put audio into communication mode.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.mode)

        diagnostics.startMicCheck(context, listener)
        // startMicCheck reports success once, before it returns, and marks input as passed.
        assertEquals(1, successes)
        assertTrue(diagnostics.result.deviceTestReport.audioInputReport.passed!!)
        idle(100)
        // At least five level reports in 100 ms means polling every 20 ms or faster.
        assertTrue(levels >= 5)
        diagnostics.stopMicCheck()
        val polled = levels
        idle(100)
        // Stopping ends polling: another 100 ms adds no level reports.
        assertEquals(polled, levels)

        // The host's player knows the recording by its path, so only that file can be played.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recording), ShadowMediaPlayer.MediaInfo(1000, 50))
        val players = mutableListOf<MediaPlayer>()
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
        diagnostics.startSpeakerCheck()
        // A second start during preparation is expected to make no new player.
        diagnostics.startSpeakerCheck()
        idle(60)
        assertTrue(players.single().isPlaying)
        diagnostics.startSpeakerCheck()
        // Starting again while playing still keeps a single player.
        assertEquals(1, players.size)
        assertTrue(diagnostics.result.deviceTestReport.audioOutputReport.passed!!)
        diagnostics.stopSpeakerCheck()
        assertFalse(players.single().isPlaying)

        // After a stop the check starts again, and a preparation error lets it be retried.
        diagnostics.startSpeakerCheck()
        // Fires the player's error listener, which is expected to mark output as failed.
        shadowOf(players.last()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0)
        assertFalse(diagnostics.result.deviceTestReport.audioOutputReport.passed!!)
        diagnostics.startSpeakerCheck()
        idle(60)
        // Three players: the first, the one that errored, and a new one for the retry.
        assertEquals(3, players.size)
        assertTrue(players.last().isPlaying)
    }

    @Test
    @Config(shadows = [FailingMediaRecorder::class])
    fun aRecorderThatFailsGivesAnError() {
        val diagnostics = HMSDiagnostics(SDKDelegate(context), "user")
        diagnostics.startMicCheck(context, listener)
        assertEquals(0, successes)
        // Prepare fails, so onSuccess never runs and onError gets 3001.
        assertEquals(3001, error!!.code)
        assertFalse(diagnostics.result.deviceTestReport.audioInputReport.passed!!)
        // The shadow's stop throws, and the test expects stopMicCheck not to pass that on.
        diagnostics.stopMicCheck()

        // With no recording the player can't be given it, and each speaker check tries again.
        ShadowMediaPlayer.addException(DataSource.toDataSource(recording), IOException("no recording"))
        var players = 0
        ShadowMediaPlayer.setCreateListener { _, _ -> players++ }
        repeat(2) { diagnostics.startSpeakerCheck() }
        // Each start is expected to make its own player.
        assertEquals(2, players)
        assertFalse(diagnostics.result.deviceTestReport.audioOutputReport.passed!!)
    }

    /** The host's part: a device whose microphone can't be prepared, and so can't be stopped. */
    @Implements(MediaRecorder::class)
    class FailingMediaRecorder : ShadowMediaRecorder() {
        /**
         * Shadows MediaRecorder only in the test annotated with it; prepare throws at once.
         */
        @Implementation
        override fun prepare() {
            throw IOException("microphone busy")
        }

        @Implementation
        override fun stop() {
            throw IllegalStateException("not recording")
        }
    }
}
