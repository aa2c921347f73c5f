/*
 * Carries the code, action and isTerminal alongside message and cause. Message and cause are also
 * passed to Exception, so the standard getters return them, while toString leaves the cause out.
 */
package live.hms.video.error

/**
 * An SDK error. A terminal error ends what was running; any other is reported and the work goes on.
 */
class HMSException(
    val code: Int,
    override val message: String,
    val description: String,
    val action: ErrorFactory.Action,
    val isTerminal: Boolean,
    override val cause: Throwable? = null
) : Exception(message, cause) {

    override fun toString(): String {
        return "HMSException(code=$code, message=$message, description=$description, action=$action, isTerminal=$isTerminal)"
    }
}
