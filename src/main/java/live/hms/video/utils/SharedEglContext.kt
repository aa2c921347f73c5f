/*
 * Builds the EGL context once, on first read; lazy's default locking covers threads.
 */
package live.hms.video.utils

import org.webrtc.EglBase

/**
 * One EGL context, made on first use, that every video view shares.
 */
object SharedEglContext {
    val context: EglBase.Context by lazy { EglBase.create().eglBaseContext }
}
