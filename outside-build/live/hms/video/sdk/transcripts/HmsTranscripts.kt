package live.hms.video.sdk.transcripts

import o8.c_2

/**
 *
 * Combination of list of transcripts input
 *
 * @param transcripts  list of hmsTranscripts of each peer
 *
 */
data class HmsTranscripts(
    @c_2("results") val transcripts: List<HmsTranscript>,
)
