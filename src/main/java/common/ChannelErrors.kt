package common

import bridge.BridgeError

/**
 * Errors for a channel that could not be reached.
 */
object ChannelErrors {
    fun connectionError(code: String, message: String, details: Any?): BridgeError =
        BridgeError(code, message, details)
}
