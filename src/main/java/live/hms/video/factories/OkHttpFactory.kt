/*
 * One OkHttpClient, made on first use and shared by every request.
 */
package live.hms.video.factories

import okhttp3.OkHttpClient

object OkHttpFactory {
    val client: OkHttpClient by lazy { OkHttpClient() }
}
