/*
 * Turns periodic subscribe-side video stats for one track and SSRC into interval samples. Callers
 * feed in cumulative counters through the two counter add overloads, which overwrite the latest
 * totals. They also feed per-tick readings of frame size, jitter buffer delay and audio/video
 * sync, which are appended to lists. Once SAMPLE_DURATION has passed, or when collection is
 * forced, shouldSample builds a VideoSamplesSubscribe from counter differences and list averages,
 * then sets the totals as the new baseline and empties the lists. getCollectedSamples hands out
 * copies of the stored samples, and resetSamples empties them after keeping the newest as
 * lastSample.
 */
package live.hms.video.connection.stats.clientside.sampler

import live.hms.video.connection.stats.clientside.model.VideoAnalytics
import live.hms.video.connection.stats.clientside.model.VideoSamplesSubscribe
import live.hms.video.sdk.models.HMSPeer
import org.webrtc.RTCStats

internal class SubscribeVideoStatsSampler(
    val SAMPLE_DURATION: Double,
    val trackId: String,
    val ssrc: String,
) {

    /**
     * True when at least one sample has been stored since the last resetSamples call.
     */
    fun hasSample(): Boolean = subscribeVideoStatsSample.isNotEmpty()

    private val subscribeVideoStatsSample: MutableList<VideoSamplesSubscribe> by lazy {
        mutableListOf<VideoSamplesSubscribe>()
    }

    /**
     * Keeps the newest stored sample in lastSample before emptying the list; the per-tick lists
     * and counter baselines are left untouched.
     */
    fun resetSamples() {
        lastSample = subscribeVideoStatsSample.getOrNull(subscribeVideoStatsSample.lastIndex)
        subscribeVideoStatsSample.clear()
    }

    /**
     * Empties only the per-tick lists that shouldSample averages; cumulative counters and their
     * baselines are kept so the next difference is measured from the last sample.
     */
    private fun reset() {
        frameWidthAverage.clear()
        frameHeightAverage.clear()
        bufferJitterDelayAverage.clear()
        avSyncMsAvg.clear()
    }

    fun getCollectedSamples(forceCollect: Boolean): VideoAnalytics {

        // A forced collection always appends a sample from whatever has gathered so far, even
        // mid-window. It still runs the window check, which may restart the window.
        if(forceCollect) {
            // collect all the data and decide if it needs to be sampled
            shouldSample(System.currentTimeMillis().toDouble(), forceCollect)
        }

        return VideoAnalytics(
            null,
            subscribeVideoStatsSample.map { it.copy() },
            trackId,
            ssrc,
            "regular",
        )
    }

    var plicount: Int = 0
    var nackCount: Int = 0

    var pauseCount: Int = 0
    var freezeCount: Int = 0
    var totalFreezesDuration: Float = 0f
    var totalPausesDuration: Float = 0f

    /**
     * Overwrites rather than adds, because the arguments are running totals and shouldSample
     * subtracts the previous sample's totals from them; Longs are narrowed to Int and Doubles to
     * Float.
     */
    fun add(
        pauseCount: Long,
        freezeCount: Long,
        totalPausesDuration: Double,
        totalFreezesDuration: Double
    ) {
        this.pauseCount = pauseCount.toInt()
        this.freezeCount = freezeCount.toInt()
        this.totalPausesDuration = totalPausesDuration.toFloat()
        this.totalFreezesDuration = totalFreezesDuration.toFloat()
    }

    var framesReceived: Float = 0f

    var framesDropped: Float = 0f

    var framesDecoded: Float = 0f

    private val frameWidthAverage = mutableListOf<Int>()

    private val frameHeightAverage = mutableListOf<Int>()

    private val bufferJitterDelayAverage = mutableListOf<Double>()

    /**
     * Called once per tick. Frame counters and PLI and NACK counts are stored as the latest
     * totals, while width, height and jitter delay are appended for averaging; the number of width
     * entries is also shouldSample's tick count.
     */
    fun add(
        framesReceived: Int,
        framesDropped: Long,
        framesDecoded: Long,
        pliCount: Number,
        nackCount: Number,
        frameWidth: Number,
        frameHeight: Number,
        jitterBufferEmittedCount: Number,
        jitterBufferDelay: Double
    ) {
        this.framesReceived = framesReceived.toFloat()
        this.framesDropped = framesDropped.toFloat()
        this.framesDecoded = framesDecoded.toFloat()
        this.frameWidthAverage.add(frameWidth.toInt())
        this.frameHeightAverage.add(frameHeight.toInt())

        // Skipping ticks with a zero emitted count avoids dividing by zero; for example, a delay
        // of 12.0 over 400 emitted frames appends 0.03.
        if (jitterBufferEmittedCount.toInt() != 0)
            this.bufferJitterDelayAverage.add(jitterBufferDelay/jitterBufferEmittedCount.toDouble())

        this.plicount =  pliCount.toInt()
        this.nackCount = nackCount.toInt()
    }

    var lastSample: VideoSamplesSubscribe? = null

    /**
     * -1 marks that no sample has been taken yet, in which case shouldSample uses the whole total
     * instead of a difference.
     */
    var lastFramesReceived: Float = -1f

    var lastFramesDropped: Float = -1f

    var lastFramesDecoded: Float = -1f

    // Cumulative totals at the previous sample, which the next sample's counts are taken from
    private var lastPliCount = 0
    private var lastNackCount = 0
    private var lastPauseCount = 0
    private var lastFreezeCount = 0
    private var lastPausesDuration = 0f
    private var lastFreezesDuration = 0f

    /**
     * Gets one entry per add call while both tracks are present; Long.MAX_VALUE marks ticks with
     * no usable sync reading.
     */
    var avSyncMsAvg = mutableListOf<Long>()

    fun add(
        time: Double,
        peerToTrack: HMSPeer?,
        getAudioStats: (ssrc: String) -> RTCStats?
    ) {

        val videoTrack = peerToTrack?.videoTrack
        val audioTrack = peerToTrack?.audioTrack

        // If either track is muted, a placeholder is stored and no audio stats are read.
        if (videoTrack?.isMute == true || audioTrack?.isMute == true) {
            // muted entries are placeholders that get filtered out when sampling
            avSyncMsAvg.add(Long.MAX_VALUE)
            return
        }

        // When either track is missing this branch is also skipped, so that tick adds no entry at
        // all.
        if (videoTrack?.isMute == false && audioTrack?.isMute == false) {


            val audioRtcStat = getAudioStats.invoke(audioTrack.trackId?:"")
            // The offset is the audio's estimated playout timestamp minus the current time; if
            // that member is absent or not a Double, 0 is used as the timestamp.
            avSyncMsAvg.add(
                if (audioRtcStat == null) Long.MAX_VALUE
                else ((audioRtcStat.members?.get("estimatedPlayoutTimestamp") as? Double?)?.toLong()?:0) - time.toLong()
            )
        }

    }

    fun shouldSample(time: Double, forceCollect: Boolean = false): Boolean {
        val isSampleDue = shouldSampleVideo(time)

        if(isSampleDue || forceCollect) {
            // lastSample becomes the sample stored before this one is appended.
            lastSample = subscribeVideoStatsSample.getOrNull(subscribeVideoStatsSample.lastIndex)


            val avSyncFiltered = avSyncMsAvg.filter { it != Long.MAX_VALUE }

            val frameWidth = frameWidthAverage.count()
            val frameHeight = frameHeightAverage.count()
            // number of collected entries, at least 1 so it can be used as a divisor
            val sampleCount = if (frameWidth == 0) 1 else frameWidth

            val frameWidthAvg = if (frameWidth == 0) 0 else {
                frameWidthAverage.average().toInt()
            }
            val frameHeightAvg = if (frameHeight == 0) 0 else {
                frameHeightAverage.average().toInt()
            }
            // Counter fields are differences divided by the tick count: framesReceived 450 with a
            // baseline of 300 over 5 ticks gives fps (450-300)/5 = 30. PLI, NACK, pause and freeze
            // fields are plain differences, and width, height, sync and jitter are list averages,
            // 0 when empty.
            subscribeVideoStatsSample.add(
                VideoSamplesSubscribe(
                    timeStamp = time.toLong(),
                    fps = if (lastFramesReceived == -1f) framesReceived / sampleCount else (framesReceived - lastFramesReceived) / sampleCount,
                    frameDrop = if (lastFramesDropped == -1f) framesDropped / sampleCount else (framesDropped - lastFramesDropped) / sampleCount,
                    framesDecodedPerSec = if (lastFramesDecoded == -1f) framesDecoded / sampleCount else (framesDecoded - lastFramesDecoded) / sampleCount,
                    total_pli_count = plicount - lastPliCount,
                    total_nack_count = nackCount - lastNackCount,
                    avSyncMs = if (avSyncFiltered.isNotEmpty()) avSyncFiltered.average().toInt() else 0,
                    frameWidth = frameWidthAvg,
                    frameHeight = frameHeightAvg,
                    pause_count = pauseCount - lastPauseCount,
                    pause_duration_seconds = totalPausesDuration - lastPausesDuration,
                    freeze_count = freezeCount - lastFreezeCount,
                    freeze_duration_seconds = totalFreezesDuration - lastFreezesDuration,
                    jbDelaySeconds = if (bufferJitterDelayAverage.isEmpty()) 0f else bufferJitterDelayAverage.average().toFloat(),
                )
            )
            // Current totals become the baseline for the next sample's differences, and the
            // per-tick lists are emptied so averages cover only the next window.
            lastFramesReceived = framesReceived
            lastFramesDropped = framesDropped
            lastFramesDecoded = framesDecoded
            lastPliCount = plicount
            lastNackCount = nackCount
            lastPauseCount = pauseCount
            lastFreezeCount = freezeCount
            lastPausesDuration = totalPausesDuration
            lastFreezesDuration = totalFreezesDuration
            reset()
            return true
        }
        return false
    }

    /**
     * Start time of the current window; 0 or below means no window has started yet.
     */
    var START_VIDEO_SAMPLE_DURATION = 0.0

    /**
     * @param time System.currentTimeMillis();
     */
    private fun shouldSampleVideo(time: Double): Boolean {
        // The first call only opens the window, so no sample is due until a full SAMPLE_DURATION
        // has passed.
        if (START_VIDEO_SAMPLE_DURATION <= 0) {
            START_VIDEO_SAMPLE_DURATION = time
            // The video sample duration has just started.
            return false
        }
        val timePassed = time - START_VIDEO_SAMPLE_DURATION
        // With start 1000 and SAMPLE_DURATION 5000, time 5999 returns false, while time 6000
        // returns true and restarts the window at 6000.
        if (timePassed >= SAMPLE_DURATION) {
            // restart the sample duration.
            START_VIDEO_SAMPLE_DURATION = time
            return true
        }
        return false
    }
}
