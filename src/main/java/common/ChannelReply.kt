package common

/**
 * Sends one reply back over the channel; the channel hands it in with each message.
 */
fun interface ChannelReply {
    fun send(reply: Any?)
}
