/*
 * Reads the property on every access, so setting or clearing it takes effect at the next request.
 */
package live.hms.video.utils

/**
 * The one setting for the server that the SDK talks to: the diagnostics token API and init are
 * both under this base. The system property `hms.api.base` points them at another server, such as
 * one on this machine; without it the default host is used.
 */
object HMSApiBase {
    private const val DEFAULT = "https://api.100ms.live"

    val url: String
        get() = System.getProperty("hms.api.base") ?: DEFAULT
}
