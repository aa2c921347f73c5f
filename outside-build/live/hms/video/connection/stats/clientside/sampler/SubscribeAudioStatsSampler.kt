/*
 * Aggregates periodic receive-side audio statistics for one subscribed track into fixed-duration
 * samples. Each add call records the latest cumulative counters, one audio-level flag and one
 * jitter-buffer average. shouldSample closes a window once SAMPLE_DURATION has elapsed, storing
 * per-window deltas and averages, then clears the per-window lists. getCollectedSamples returns
 * copies of the stored samples and can force a final window first. resetSamples empties the store
 * but leaves the cumulative baselines, so deltas stay continuous across collections.
 */
package live.hms.video.connection.stats.clientside.sampler

import live.hms.video.connection.stats.clientside.model.AudioAnalytics
import live.hms.video.connection.stats.clientside.model.AudioSamplesSubscribe

internal class SubscribeAudioStatsSampler (
        val SAMPLE_DURATION: Double,
        val trackId: String,
        val ssrc: String
) {

    /**
     * Closed windows in order; shouldSample alone appends to it and resetSamples alone empties it.
     */
    private val subscribeAudioStatsSample: MutableList<AudioSamplesSubscribe> by lazy {
        mutableListOf()
    }
    /**
     * Start of the current window. Zero or below means no window has started, so the first
     * shouldSample call only sets it.
     */
    var START_AUDIO_SAMPLE_DURATION = 0.0
    val audioLevelList: MutableList<Int> = mutableListOf()
    /**
     * These hold the most recent cumulative values passed to add, not per-window amounts.
     */
    var audioConcealedSamples = 0L
    var audioTotalSampleReceived = 0L
    var audioConcealmentEvents = 0L
    var fecPacketDiscarded = 0L
    var fecPacketReceived = 0L
    var totalSampleDuration = 0f
    var totalPacketReceived = 0L
    var totalPacketLost = 0L
    var lastSample : AudioSamplesSubscribe? = null
    // Cumulative totals at the previous sample, which the next sample's deltas are taken from
    private var lastAudioConcealedSamples = 0L
    private var lastAudioTotalSampleReceived = 0L
    private var lastAudioConcealmentEvents = 0L
    private var lastFecPacketDiscarded = 0L
    private var lastFecPacketReceived = 0L
    private var lastTotalSampleDuration = 0f
    private var lastTotalPacketReceived = 0L
    private var lastTotalPacketLost = 0L
    val jitterBufferDelayAverage : MutableList<Double> = mutableListOf()

    private fun reset() {
        audioLevelList.clear()
        jitterBufferDelayAverage.clear()
    }

    /**
     * With SAMPLE_DURATION 5000: ts 1000 starts the window and returns false, ts 4000 gives
     * elapsed 3000 and returns false, and ts 6000 gives elapsed 5000, returns true and restarts
     * the window at 6000.
     */
    private fun shouldSampleAudio(currentTS: Double): Boolean {
        if (START_AUDIO_SAMPLE_DURATION <= 0.0) {
            START_AUDIO_SAMPLE_DURATION = currentTS
            return false
        }
        val elapsed = currentTS - START_AUDIO_SAMPLE_DURATION
        if (elapsed >= SAMPLE_DURATION) {
            START_AUDIO_SAMPLE_DURATION = currentTS
            return true
        }
        return false
    }

    fun add(audioLevel: Double, audioConcealedSamples: Long, audioTotalSampleReceived: Number,
            audioConcealmentEvents: Number, fecPacketDiscarded: Number, fecPacketReceived: Number,
            totalSampleDuration: Float, totalPacketReceived: Long, totalPacketLost: Long, jitterBufferDelay : Double, jitterBufferEmittedCount: Number) {
        // Stores a speaking flag rather than the level, so the window's audio_level counts calls
        // above 0.05; levels 0.1, 0.02 and 0.3 give 2.
        audioLevelList.add(if (audioLevel > 0.05) 1 else 0)
        this.audioConcealedSamples = audioConcealedSamples
        this.audioTotalSampleReceived = audioTotalSampleReceived.toLong()
        this.audioConcealmentEvents = audioConcealmentEvents.toLong()
        this.fecPacketDiscarded = fecPacketDiscarded.toLong()
        this.fecPacketReceived = fecPacketReceived.toLong()
        this.totalSampleDuration = totalSampleDuration
        this.totalPacketReceived = totalPacketReceived
        this.totalPacketLost = totalPacketLost
        // Skipping a zero count avoids dividing by zero; a delay of 2.4 over 40 emitted samples
        // adds 0.06.
        if (jitterBufferEmittedCount.toInt() != 0)
        jitterBufferDelayAverage.add((jitterBufferDelay / jitterBufferEmittedCount.toDouble()))
    }

    fun getCollectedSamples(finalSamples: Boolean): AudioAnalytics {
        if(finalSamples){
            // Forces a window to close at the current wall-clock time in milliseconds, even if it
            // is shorter than SAMPLE_DURATION.
            shouldSample(System.currentTimeMillis().toDouble(), finalSamples)
        }
        val samples = mutableListOf<AudioSamplesSubscribe>()
        subscribeAudioStatsSample.forEach {
            // Each sample is copied into a new list, so callers get neither the internal list nor
            // its elements.
            samples.add(it.copy())
        }
        return AudioAnalytics(samples, trackId, ssrc, "regular")
    }

    fun hasSample(): Boolean {
        return subscribeAudioStatsSample.isNotEmpty()
    }

    fun resetSamples() {
        lastSample = subscribeAudioStatsSample.lastOrNull()
        subscribeAudioStatsSample.clear()
    }

    fun shouldSample(
            currentTs: Double,
            finalSample: Boolean = false
    ): Boolean {
        // shouldSampleAudio runs first even for a final sample, so the window start still moves
        // forward when enough time has passed.
        if (shouldSampleAudio(currentTs) || finalSample) {
            lastSample = subscribeAudioStatsSample.lastOrNull()
            // Counters are cumulative; each sample stores the delta since the previous one
            subscribeAudioStatsSample.add(
                    AudioSamplesSubscribe(
                            timestamp =
                            currentTs.toLong(),
                            audio_level = if (audioLevelList.isEmpty()) 0 else audioLevelList.sum()
                                    .toLong(),
                            audio_concealed_samples = audioConcealedSamples - lastAudioConcealedSamples,
                            audio_total_samples_received = audioTotalSampleReceived - lastAudioTotalSampleReceived,
                            audio_concealment_events = audioConcealmentEvents - lastAudioConcealmentEvents,
                            fec_packets_discarded = fecPacketDiscarded - lastFecPacketDiscarded,
                            fec_packets_received = fecPacketReceived - lastFecPacketReceived,
                            total_samples_duration = totalSampleDuration - lastTotalSampleDuration,
                            total_packets_received = totalPacketReceived - lastTotalPacketReceived,
                            total_packets_lost = totalPacketLost - lastTotalPacketLost,
                            jitterBufferDelay = if (jitterBufferDelayAverage.isEmpty()) 0.0 else jitterBufferDelayAverage.average()
                    )
            )
            // Baselines move to the current totals only after the sample is built; with concealed
            // samples at 500 at the previous sample and 800 now, this window records 300.
            lastAudioConcealedSamples = audioConcealedSamples
            lastAudioTotalSampleReceived = audioTotalSampleReceived
            lastAudioConcealmentEvents = audioConcealmentEvents
            lastFecPacketDiscarded = fecPacketDiscarded
            lastFecPacketReceived = fecPacketReceived
            lastTotalSampleDuration = totalSampleDuration
            lastTotalPacketReceived = totalPacketReceived
            lastTotalPacketLost = totalPacketLost
            // Empties the level and jitter lists so the next window averages only its own add
            // calls.
            reset()
            return true
        }
        return false
    }

}
