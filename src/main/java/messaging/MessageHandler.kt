package messaging

import common.ChannelReply

/**
 * Receives a message from a channel and answers it through [ChannelReply].
 */
interface MessageHandler {
    fun onMessage(input: Any?, reply: ChannelReply)
}
