/*
 * Values handed one at a time to ConnectivityCheckListener.onConnectivityStateChanged while a
 * check runs.
 */
package live.hms.video.diagnostics.models

/**
 * The steps of a connectivity check, in the order that they are reached.
 */
enum class ConnectivityState {
    STARTING,
    INIT_FETCHED,
    SIGNAL_CONNECTED,
    MEDIA_CAPTURED,
    MEDIA_PUBLISHED,
    ICE_ESTABLISHED,
    COMPLETED
}
