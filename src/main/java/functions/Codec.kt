package functions

/** Handed in by the caller. */
fun interface Codec {
    /**
     * apply hands back the future this returns, unchanged.
     */
    fun call(message: Any?): Any?
}
