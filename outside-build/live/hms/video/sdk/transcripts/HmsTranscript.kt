package live.hms.video.sdk.transcripts

import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.models.HMSPeer
import com.google.gson.annotations.SerializedName

/**
 *
 * This contains the information related to the text transcribed from the audio.
 *
 * @param start  start index of the transcript in audio
 * @param end end index of the transcripts in the audio
 * @param transcript Transcripted string
 * @param peerId the peer whose audio was transcripted
 * @param isFinal whether this is the final transcription
 *
 */

data class HmsTranscript(
    @SerializedName("start") val start: Int,
    @SerializedName("end") val end: Int,
    @SerializedName("transcript") val transcript: String,
    @SerializedName("peer_id") val peerId: String,
    @SerializedName("final") val isFinal: Boolean
){
    /**
     * Must be assigned before peer is read; otherwise reading peer throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var store: SDKStore

    /**
     * Peer whose audio was transcripted.
     */
    val peer: HMSPeer?
        get() = store.getPeerById(peerId)
}
