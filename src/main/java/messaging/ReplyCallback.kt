package messaging

/**
 * Receives the other side's answer to a message that was sent over a channel.
 */
interface ReplyCallback {
    fun reply(result: Any?)
}
