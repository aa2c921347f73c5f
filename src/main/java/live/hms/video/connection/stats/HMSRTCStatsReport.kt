package live.hms.video.connection.stats

/**
 * What the transport measured since it joined: bytes over the signalling connection and the
 * round trip to the media server, in milliseconds (null until it was reached).
 */
data class HMSRTCStatsReport(
    val bytesSent: Long,
    val bytesReceived: Long,
    val roundTripTimeMs: Long?
)
