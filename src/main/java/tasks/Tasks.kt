/*
 * Callback contracts for closing on an event, reporting failures and consuming values.
 */
package tasks

interface Event

interface CloseHandler {
    fun closeOnResult(event: Event)
}

interface FailureHandler {
    fun onFailure(e: Exception)
}

interface ValueConsumer {
    fun onValue(value: Any?)
}
