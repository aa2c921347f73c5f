/*
 * SDKDelegate calls these as a join goes forward: init fetched, socket connected, media captured,
 * each gathered candidate, the publish answer, and ICE connected for each side. Network scores
 * come whenever the server sends them, and onCompleted comes from leave.
 */
package live.hms.video.diagnostics

import live.hms.video.error.HMSException
import org.webrtc.CandidatePairChangeEvent
import org.webrtc.IceCandidate

/**
 * What the SDK's transport reports while it joins, publishes and subscribes.
 */
interface ITransportListener {
    fun onInitFetched()
    fun onError(error: HMSException)
    fun onCompleted()
    fun onWebSocketConnected(websocketUrl: String)
    fun onIceCandidate(candidate: IceCandidate, isPublish: Boolean)
    fun onMediaCaptured()
    fun onMediaPublished()
    fun onICEConnected(isPublish: Boolean)
    fun onNetworkQuality(networkQuality: Int)
    fun onSelectedCandidatePairChanged(candidatePairChangeEvent: CandidatePairChangeEvent?, isPublish: Boolean)
}
