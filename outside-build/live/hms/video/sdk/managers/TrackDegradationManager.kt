/*
 * Runs client-side degradation of subscribed video once the SDK joins. onJoin reads the subscribe
 * degradation params from the store. executeTrackDegradationParameters first tears down any
 * earlier run. Then, only when the params are valid and the server-side degradation flag is off,
 * it builds a TrackDegradation on a fresh Default-dispatcher scope that consumes the stats flow
 * and track status changes. The loop reads the run state through a function reference, so
 * setDegradationRunState affects a loop that is already running, and close ends the loop and
 * cancels its scope.
 */
package live.hms.video.sdk.managers

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import java.io.Closeable

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.merge

import live.hms.video.connection.degredation.CurrentVideosToDisplay
import live.hms.video.connection.degredation.StatsBundle
import live.hms.video.connection.degredation.SubscribeDegradationAnalyticsGenerator
import live.hms.video.connection.degredation.SubscribeVideoTrackDegrader
import live.hms.video.connection.degredation.TrackDegradation
import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.featureflags.Features
import live.hms.video.sdk.managers.local.muteonphonecall.CentralTrackStatus
import live.hms.video.sdk.models.SDKUpdate
import live.hms.video.sdk.models.role.SubscribeDegradationParams
import live.hms.video.utils.exceptionSurfacer
import live.hms.video.utils.HMSLogger

// class which handles client side track based degradation.
class TrackDegradationManager(
    private val store: SDKStore,
    private val flow: SharedFlow<StatsBundle>,
    private val centralTrackStatus: CentralTrackStatus,
    private val fireUpdates: (List<SDKUpdate>) -> Unit,
    private val subscribeDegradationAnalyticsGenerator: SubscribeDegradationAnalyticsGenerator,
    private val indicateSubscribeDegradationActive: (active: Boolean) -> Unit,
) : Closeable {

    private val TAG = "TrackDegradationManager"

    private var scope: CoroutineScope? = null
    private var trackDegradation: TrackDegradation? = null

    /**
     * Starts as RUNNING. The value is read on demand through getDegradationRunningState rather
     * than copied into the loop.
     */
    private var degradationRunState: DegradationRunState = DegradationRunState.RUNNING

    private var previousParams: SubscribeDegradationParams? = null

    internal fun getDegradationRunningState(): DegradationRunState {
        return this.degradationRunState
    }

    fun setDegradationRunState(state: DegradationRunState) {
        this.degradationRunState = state
    }

    // Calculate whether subscribe degradation is allowed, checks whether params are valid
    // and whether the server side feature flag has been turned on.
    private fun allowClientSideSubscribeDegradation(params: SubscribeDegradationParams?): Boolean {
        if (params == null || !params.isValid()) return false

        // A missing feature-flag set counts as disabled, which allows client-side degradation. For
        // example, valid params with featureFlags null return true, while the server-side flag
        // enabled returns false.
        val subscribeDegradationEnabledOnSid = store.featureFlags?.isFeatureEnabled(Features.SERVER_SIDE_SUBSCRIBE_DEGRADATION) ?: false

        return !subscribeDegradationEnabledOnSid
    }

    private fun executeTrackDegradationParameters(params: SubscribeDegradationParams?) {
        // Closing first means a repeated call never leaves an earlier loop and scope alive
        // alongside the new one.
        close()

        if (!allowClientSideSubscribeDegradation(params = params)) {
            HMSLogger.d("TrackDegradationManager", "Params were null or invalid: $params")
            return
        }

        HMSLogger.d("TrackDegradationManager", "Received degradation params, starting track degradation $params")
        val this_scope = CoroutineScope(Dispatchers.Default)
        this_scope.launch(exceptionSurfacer(TAG)) {
            // params!! cannot fail here because allowClientSideSubscribeDegradation returns false
            // for null params.
            val td = TrackDegradation(
                trackDegrader = SubscribeVideoTrackDegrader(store, fireUpdates, centralTrackStatus, subscribeDegradationAnalyticsGenerator),
                stats = flow,
                packetLossThreshold = params!!.packetLossThreshold,
                onTrackChangeWaitTimeMs = 5000L,
                scope = this_scope,
                degradeGracePeriodSeconds = params.degradeGracePeriodSeconds.toInt(),
                recoverGracePeriodSeconds = params.recoverGracePeriodSeconds.toInt(),
                trackInfoChange = merge(flowOf(null), centralTrackStatus.getEmitter()),
                indicateSubscribeDegradationActive = indicateSubscribeDegradationActive,
                fireUpdates = fireUpdates, sdkStore = store
            )
            td.getCurrentVideosWithDegradationEnabled(arrivalMsInterval = 1000,
                getDegradationRunningState = ::getDegradationRunningState)

            // Stored only after the call above returns, so a close() before then relies on
            // cancelling the scope to stop this run.
            trackDegradation = td
        }
        scope = this_scope
    }

    override fun close() {
        trackDegradation?.close()
        // Neither field is cleared here. The next executeTrackDegradationParameters call closes
        // them again before replacing the scope.
        scope?.cancel()
    }

    fun onJoin() {
        executeTrackDegradationParameters(store.getSubscribeDegradationParams())
    }

    data class TotalDegradationInfo(val videosToDisplay: CurrentVideosToDisplay, val latestTrackInfo: CentralTrackStatus.TrackInfo?)

    /**
     * Only slotDelta must be supplied; the earlier degradation snapshot and the last processed
     * track id default to null.
     */
    data class CurrentDegradedInfo(val pastDegradationInfo: TotalDegradationInfo? = null, val lastProcessedTrackId: Long? = null, val slotDelta: Int)

}
