/*
 * Robolectric tests of HMSVideoView, using a local camera track fed hand-made I420 frames and a
 * remote track whose layer is watched. They check that frames reach the listener only while a
 * track is attached and that leaving the window detaches the track. They also check that size
 * changes choose a simulcast layer unless that is disabled, and that captureBitmap converts the
 * next frame.
 */
package live.hms.videoview

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.widget.FrameLayout
import live.hms.addFrontCamera
import live.hms.context
import live.hms.i420Frame
import live.hms.video.media.tracks.HMSLocalVideoTrack
import live.hms.video.media.tracks.HMSRemoteVideoTrack
import live.hms.video.sdk.SDKDelegate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HMSVideoViewTest {
    private val resolutions = mutableListOf<Pair<Int, Int>>()
    private var firstFrames = 0
    private val stateListener = object : VideoViewStateChangeListener {
        override fun onResolutionChange(newWidth: Int, newHeight: Int) {
            resolutions.add(newWidth to newHeight)
        }

        override fun onFirstFrameRendered() {
            firstFrames++
        }
    }

    private fun cameraTrack(): HMSLocalVideoTrack {
        addFrontCamera()
        return SDKDelegate(context).getLocalVideoTrack()
    }

    @Test
    fun framesReachTheViewUntilTheTrackIsRemoved() {
        val track = cameraTrack()
        val view = HMSVideoView(context)
        view.addVideoViewStateChangeListener(stateListener)
        view.addTrack(track)
        assertSame(track, view.getTrack())
        // The counts are asserted right after, so frame delivery to the listener is expected to be
        // synchronous.
        track.onFrame(i420Frame(64, 48, 81, 90, 240))
        assertEquals(1, firstFrames)
        assertEquals(listOf(64 to 48), resolutions)

        view.removeTrack()
        assertNull(view.getTrack())
        // After removeTrack the view is no longer a sink, so this 32x24 frame adds no resolution.
        track.onFrame(i420Frame(32, 24, 81, 90, 240))
        assertEquals(listOf(64 to 48), resolutions)
    }

    @Test
    fun detachingFromTheWindowRemovesTheTrack() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val parent = FrameLayout(activity).also { activity.setContentView(it) }
        val view = HMSVideoView(activity)
        parent.addView(view)
        view.addVideoViewStateChangeListener(stateListener)
        val track = cameraTrack()
        view.addTrack(track)
        // Taking the view out of its parent detaches it from the window, which is expected to
        // remove the track.
        parent.removeView(view)
        assertNull(view.getTrack())
        track.onFrame(i420Frame(64, 48, 81, 90, 240))
        assertTrue(resolutions.isEmpty())
    }

    @Test
    fun sizeChangesPickTheRemoteLayerUnlessDisabled() {
        val track = HMSRemoteVideoTrack("remote", 7L)
        val view = HMSVideoView(context)
        view.addTrack(track)
        // A 320x180 layout gives a longer side of 320, which is expected to select LOW.
        view.layout(0, 0, 320, 180)
        assertEquals(HMSRemoteVideoTrack.Layer.LOW, track.layer)
        view.disableAutoSimulcastLayerSelect(true)
        // With auto selection off, a 1280x720 layout leaves the layer at LOW.
        view.layout(0, 0, 1280, 720)
        assertEquals(HMSRemoteVideoTrack.Layer.LOW, track.layer)
        view.removeTrack()
    }

    @Test
    fun captureBitmapGivesTheLocalTracksNextFrame() {
        val track = cameraTrack()
        val view = HMSVideoView(context)
        view.addTrack(track)
        var bitmap: Bitmap? = null
        // Expected to deliver one bitmap built from the next frame that the track gets.
        view.captureBitmap({ bitmap = it })
        // Y 81, U 90, V 240 is pure red in BT.601.
        track.onFrame(i420Frame(4, 2, 81, 90, 240))
        // The bitmap keeps the frame's 4x2 size.
        assertEquals(4, bitmap!!.width)
        assertEquals(2, bitmap!!.height)
        // (3, 1) is the bottom-right pixel; the frame is one colour, so any pixel would do.
        val pixel = bitmap!!.getPixel(3, 1)
        assertTrue(Color.red(pixel) > 240 && Color.green(pixel) < 15 && Color.blue(pixel) < 15)
        view.removeTrack()
    }
}
