package live.hms.video.sdk.transcripts

import com.google.gson.annotations.SerializedName

/**
 *
 * Combination of list of transcripts input
 *
 * @param transcripts  list of hmsTranscripts of each peer
 *
 */
data class HmsTranscripts(
    @SerializedName("results") val transcripts: List<HmsTranscript>,
)
