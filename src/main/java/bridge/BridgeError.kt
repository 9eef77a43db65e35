package bridge

/**
 * An error that crosses the channel as its code, message and details.
 */
class BridgeError(val code: String, val errorMessage: String?, val details: Any?) :
    RuntimeException(errorMessage)
