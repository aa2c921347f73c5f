/*
 * Connectivity check callbacks: each step reached, as a ConnectivityState, and a
 * ConnectivityCheckResult at the end.
 */
package live.hms.video.diagnostics

import live.hms.video.diagnostics.models.ConnectivityCheckResult
import live.hms.video.diagnostics.models.ConnectivityState

interface ConnectivityCheckListener {
    fun onConnectivityStateChanged(state: ConnectivityState)
    fun onCompleted(result: ConnectivityCheckResult)
}
