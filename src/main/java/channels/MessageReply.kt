package channels

/** Handed in by the message channel: sends the reply back to the other side. */
fun interface MessageReply {
    /**
     * Tests expect a list: the result alone, or the error's fields.
     */
    fun reply(reply: Any?)
}
