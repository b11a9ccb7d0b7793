package reporting

/** Handed in by the caller. */
fun interface ErrorReporter {
    /**
     * Gets the exception's message, or its class name when the message is null.
     */
    fun report(message: String)
}

/** Handed in by the caller. */
fun interface ValueReporter {
    fun report(value: Any?)
}
