/*
 * Receives each HMSRTCStatsReport; SDKDelegate's stats loop pushes one per interval.
 */
package live.hms.video.connection.stats

interface HMSStatsObserver {
    fun onRTCStats(rtcStats: HMSRTCStatsReport)
}
