/*
 * Each function fixes the code and message of one kind of HMSException and fills in the action and
 * description it is given. Errors are terminal unless the caller passes isTerminal = false.
 * SDKDelegate does that for a missing front camera, for a lost signalling connection it will
 * rejoin, and for an unreachable media server.
 */
package live.hms.video.error

/**
 * Makes the SDK's errors, grouped by where they come from.
 */
object ErrorFactory {

    /** What the SDK was doing when the error happened. */
    enum class Action { DIAGNOSTICS, TRACK, JOIN, PUBLISH }

    /**
     * EndpointUnreachable keeps the underlying cause. HTTPError uses the status as its code, so a
     * 401 answer gives code 401 and the message "HTTP error 401".
     */
    object APIErrors {
        fun EndpointUnreachable(
            action: Action,
            description: String,
            cause: Throwable? = null,
            isTerminal: Boolean = true
        ) = HMSException(1003, "Endpoint is unreachable", description, action, isTerminal, cause)

        /** The code is the HTTP status that the server answered. */
        fun HTTPError(code: Int, action: Action, description: String, isTerminal: Boolean = true) =
            HMSException(code, "HTTP error $code", description, action, isTerminal)
    }

    object GenericErrors {
        /**
         * Always terminal. The JSON that failed is appended to the description, as in "bad field,
         * in: {...}".
         */
        fun JsonParsingFailed(action: Action, json: String, description: String, cause: Throwable? = null) =
            HMSException(6004, "Failed to parse JSON", "$description, in: $json", action, true, cause)
    }

    object TracksErrors {
        /**
         * The source goes into the message, so passing "camera" gives "Can't access camera".
         */
        fun CantAccessCaptureDevice(action: Action, source: String, description: String, isTerminal: Boolean = true) =
            HMSException(3001, "Can't access $source", description, action, isTerminal)
    }
}
