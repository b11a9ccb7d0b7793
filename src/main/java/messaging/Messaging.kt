/*
 * Callback contracts for incoming channel messages and for replies to instance creation.
 */
package messaging

import channels.MessageReply

interface MessageHandler {
    fun onMessage(message: Any?, reply: MessageReply)
}

interface ReplyHandler {
    fun onNewInstanceReply(message: Any?)
}
