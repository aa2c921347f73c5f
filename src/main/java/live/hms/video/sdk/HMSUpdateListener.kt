/*
 * What SDKDelegate tells the app. onJoin comes on the first joined message and onReconnecting
 * before the single rejoin. onError comes for a refused init, bad init JSON, server errors, a
 * missing front camera, or an unreachable media server. The listener used is the one given to
 * join.
 */
package live.hms.video.sdk

import live.hms.video.error.HMSException
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.sdk.models.HMSMessage
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.HMSRoleChangeRequest
import live.hms.video.sdk.models.HMSRoom
import live.hms.video.sdk.models.enums.HMSPeerUpdate
import live.hms.video.sdk.models.enums.HMSRoomUpdate
import live.hms.video.sdk.models.enums.HMSTrackUpdate
import live.hms.video.sdk.models.trackchangerequest.HMSChangeTrackStateRequest

/**
 * What a joined room reports to the app.
 */
interface HMSUpdateListener {
    fun onJoin(room: HMSRoom)
    fun onRoomUpdate(type: HMSRoomUpdate, hmsRoom: HMSRoom)
    fun onPeerUpdate(type: HMSPeerUpdate, peer: HMSPeer)
    fun onTrackUpdate(type: HMSTrackUpdate, track: HMSTrack, peer: HMSPeer)
    fun onMessageReceived(message: HMSMessage)
    fun onReconnecting(error: HMSException)
    fun onError(error: HMSException)
    fun onChangeTrackStateRequest(details: HMSChangeTrackStateRequest)
    fun onRoleChangeRequest(request: HMSRoleChangeRequest)
}
