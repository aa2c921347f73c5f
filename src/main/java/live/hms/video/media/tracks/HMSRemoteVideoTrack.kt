/*
 * Holds a received track's id, its SSRC, and the layer asked for, which starts at HIGH (longest
 * side 1280).
 */
package live.hms.video.media.tracks

/**
 * A track received from the room. Its sender sends several layers; the view asks for one.
 */
class HMSRemoteVideoTrack(trackId: String, val ssrc: Long) : HMSVideoTrack(trackId) {

    /** The simulcast layers, each with the longest side it is sent at. */
    enum class Layer(val maxSide: Int) { LOW(320), MID(640), HIGH(1280) }

    var layer: Layer = Layer.HIGH
        internal set
}
