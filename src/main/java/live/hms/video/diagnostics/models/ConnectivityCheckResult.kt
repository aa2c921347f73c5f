/*
 * Mutable outcome of a connectivity check, built up during the test: the state, the timestamp, the
 * signalling, media-server and device reports, and the collected errors.
 */
package live.hms.video.diagnostics.models

import live.hms.video.error.HMSException

class ConnectivityCheckResult {
    /**
     * Kept inside the module and left out of toString.
     */
    internal val networkQualityValues: MutableList<Float> = mutableListOf()
    var testTimestamp: Long? = null
        internal set
    /**
     * Every check starts in STARTING, and only code in the same module can move it on.
     */
    var connectivityState: ConnectivityState =
        ConnectivityState.STARTING
        internal set
    val signallingReport: SignallingReport =
        SignallingReport()
    val mediaServerReport: MediaServerReport =
        MediaServerReport()
    val deviceTestReport: DeviceTestReport =
        DeviceTestReport()
    /**
     * These ICE flags are internal and are not printed by toString.
     */
    internal var isPublishICEConnected = false
    internal var isSubscribeICEConnected = false
    val errors: MutableList<HMSException> = mutableListOf()

    override fun toString(): String {
        return "ConnectivityCheckResult(testTimestamp=$testTimestamp, connectivityState=$connectivityState, signallingReport=$signallingReport, mediaServerReport=$mediaServerReport, deviceTestReport=$deviceTestReport, errors=$errors)"
    }
}
