/*
 * Periodically checks the SDK store for tracks, track metadata and peers that fail to match up,
 * and reports each mismatch as an analytics event. start schedules a repeating check on
 * HMSCoroutineScope. Each run walks the store's track entries and then its track-data entries, and
 * creates an HMSException for each missing counterpart once the entry is older than five seconds.
 * It logs and sends every error, and the schedule cancels itself after the first run that finds
 * any. stop cancels the stored future and clears it so start can schedule again.
 */
package live.hms.video.sdk

import java.util.concurrent.ScheduledFuture
import live.hms.video.error.ErrorFactory
import live.hms.video.error.HMSException
import live.hms.video.events.AnalyticsEventFactory
import live.hms.video.events.AnalyticsEventsService
import live.hms.video.utils.HMSCoroutineScope
import live.hms.video.utils.HMSLogger
import live.hms.video.utils.cInconsistencyDetectBufferDelayTimeUnit

class InconsistencyDetector(
    private val analyticsService: AnalyticsEventsService,
    private val store: SDKStore
) {

    /**
     * Non-null means start has scheduled a run. It is not cleared when the run cancels itself, so
     * later start() calls without restartIfAlreadyRunning are ignored until stop() is called.
     */
    private var task: ScheduledFuture<*>? = null

    private fun checkForInconsistency(): Boolean {
        // Captured once so every entry in both passes is compared against the same instant. For
        // example, a track added at 10000 with now at 15000 is not flagged yet (15000 > 15000 is
        // false), but at 15001 it is.
        val nowInMs = System.currentTimeMillis()
        val inconsistencies = mutableListOf<HMSException>()

        store.forEachTrackWithTime { track, trackAddedTime ->
            // an entry only counts as inconsistent once it has existed for more than 5 seconds
            fun elapsedSinceTrackAdded() = nowInMs > trackAddedTime + 5000L
            val trackState = store.getTrackDataById(track.trackId)
            val trackStateExists = store.hasTrackMetadataFor(track.trackId)

            val peerForCurrentTrack = store.getPeerByTrackId(track.trackId)
            if (elapsedSinceTrackAdded() && !trackStateExists) {
                ErrorFactory.GenericErrors.TrackMetadataMissing(
                    ErrorFactory.Action.NONE,
                    "Could not find track metadata for track=$track, peer=$peerForCurrentTrack",
                    params = getInconsistencyParams()
                ).let { inconsistencies.add(it) }
            }

            if (elapsedSinceTrackAdded() && peerForCurrentTrack == null) {
                ErrorFactory.GenericErrors.PeerMetadataMissing(
                    ErrorFactory.Action.NONE,
                    "Could not find peer for track=$track, trackData=$trackState",
                    params = getInconsistencyParams()
                ).let { inconsistencies.add(it) }
            }

        }

        // The second pass checks the other direction: each track-data entry must have a matching
        // RTC track and peer. A peer missing from both sides therefore yields a
        // PeerMetadataMissing error from each pass.
        store.forEachTrackDataWithTime { peerId, trackInfo, trackStateInsertionTime ->
            fun elapsedSinceTrackStateAdded() = nowInMs > trackStateInsertionTime + 5000L
            val rtcTrackExists = store.getTrackById(trackInfo.trackId)
            val peerForTrackInfo = store.getPeerById(peerId)

            if (elapsedSinceTrackStateAdded() && rtcTrackExists == null) {
                ErrorFactory.GenericErrors.RTCTrackMissing(
                    ErrorFactory.Action.NONE,
                    "Could not find RTC Track for track-data=$trackInfo, peer=$peerForTrackInfo",
                    params = getInconsistencyParams()
                ).let { inconsistencies.add(it) }
            }

            if (elapsedSinceTrackStateAdded() && peerForTrackInfo == null) {
                ErrorFactory.GenericErrors.PeerMetadataMissing(
                    ErrorFactory.Action.NONE,
                    "Could not find peer for track-data=$trackInfo, track=$rtcTrackExists",
                    params = getInconsistencyParams()
                ).let { inconsistencies.add(it) }
            }
        }


        HMSLogger.v(TAG, "checkForInconsistency: inconsistencies=$inconsistencies stats=${getInconsistencyParams()}")

        // Each error is logged and sent separately. A non-empty list makes this the last scheduled
        // run, so no later run repeats these reports.
        inconsistencies
            .forEach {
                HMSLogger.w(TAG, it.description)
                fireInconsistencyEvent(it)
            }
        return inconsistencies.isNotEmpty()
    }

    private fun fireInconsistencyEvent(e: HMSException) {
        val event = AnalyticsEventFactory.consistency(e)
        // Flushes immediately after queueing each event rather than batching them.
        analyticsService.queue(event).flush()
    }

    /**
     * Builds a fresh map of the current store counts on each call, so each error carries the
     * counts from the moment it was created.
     */
    private fun getInconsistencyParams(): HashMap<String, Any> {
        return hashMapOf(
            "trackStatesInfo.count" to store.countTracksMetadata,
            "tracksToProcess.count" to store.countTracks,
            "room.peers.count" to store.countPeers
        )
    }

    fun start(restartIfAlreadyRunning: Boolean = false) {
        if (task == null) {
            // The run cancels its own future, not the field, which a restart may have replaced.
            var scheduledTask: ScheduledFuture<*>? = null
            scheduledTask = HMSCoroutineScope.scheduleWithFixedDelay (
                1000L,
                cInconsistencyDetectBufferDelayTimeUnit
            ) {
                val hasInconsistencies  = checkForInconsistency()
               if (hasInconsistencies) {
                   scheduledTask?.cancel(false)
               }
            }
            task = scheduledTask
        }else if(restartIfAlreadyRunning) {
            // Cancels the old future, then recurses with false so the now-null task takes the
            // scheduling branch exactly once.
            stop()
            start(false)
        }else {
            HMSLogger.w(TAG, "start: Ignoring this call as already an old task running")
        }
    }

    fun stop() {
        // cancel(false) lets a check already in progress finish instead of interrupting it.
        task?.cancel(false)
        task = null
    }


    companion object {
        private const val TAG = "InconsistencyDetector"
    }

}
