/*
 * Fans each frame out to its sinks. Because the set is a CopyOnWriteArraySet, adding a sink twice
 * keeps one copy, and sinks can be added or removed while a frame is being handed out.
 */
package live.hms.video.media.tracks

import java.util.concurrent.CopyOnWriteArraySet
import org.webrtc.VideoFrame
import org.webrtc.VideoSink

/**
 * A video track hands each of its frames to every sink added to it.
 */
abstract class HMSVideoTrack(trackId: String) : HMSTrack(trackId), VideoSink {
    private val sinks = CopyOnWriteArraySet<VideoSink>()

    fun addSink(sink: VideoSink) {
        sinks.add(sink)
    }

    fun removeSink(sink: VideoSink) {
        sinks.remove(sink)
    }

    override fun onFrame(frame: VideoFrame) {
        sinks.forEach { it.onFrame(frame) }
    }
}
