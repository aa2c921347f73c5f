/*
 * Signalling status of a connectivity check, readable by anyone but set only within the module;
 * the flags start false and the URL starts null.
 */
package live.hms.video.diagnostics.models

class SignallingReport  {
    var isConnected = false
        internal set
    var isInitConnected = false
        internal set
    var websocketUrl: String? = null
        internal set

    override fun toString(): String {
        return "SignallingReport(isConnected=$isConnected, isInitConnected=$isInitConnected, websocketUrl=$websocketUrl)"
    }
}
