package live.hms.video.sdk.transcripts

import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.models.HMSPeer
import o8.c_2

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
    @c_2("start") val start: Int,
    @c_2("end") val end: Int,
    @c_2("transcript") val transcript: String,
    @c_2("peer_id") val peerId: String,
    @c_2("final") val isFinal: Boolean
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
