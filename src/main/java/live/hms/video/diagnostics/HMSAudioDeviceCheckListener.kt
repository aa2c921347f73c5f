/*
 * Mic check callbacks: each new audio level, plus success or an HMSException.
 */
package live.hms.video.diagnostics

import live.hms.video.error.HMSException

interface HMSAudioDeviceCheckListener {
    fun onAudioLevelChanged(value: Int)
    fun onSuccess()
    fun onError(error: HMSException)
}
