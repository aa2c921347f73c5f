/*
 * Root of every track type; it holds only the track's id.
 */
package live.hms.video.media.tracks

abstract class HMSTrack(val trackId: String)
