/*
 * Holds one Gson instance for all callers, created when first used.
 */
package live.hms.video.utils

import com.google.gson.Gson

object GsonUtils {
    val gson: Gson = Gson()
}
