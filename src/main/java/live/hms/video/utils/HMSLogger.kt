/*
 * Forwards debug and error messages to android.util.Log under the caller's tag.
 */
package live.hms.video.utils

import android.util.Log

object HMSLogger {
    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun e(tag: String, message: String, throwable: Throwable? = null) {
        Log.e(tag, message, throwable)
    }
}
