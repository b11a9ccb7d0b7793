/*
 * Shared helpers for making a future from a resolver, getting a direct executor and logging
 * Android errors.
 */
package shared

import android.util.Log
import async.Result
import com.google.common.util.concurrent.MoreExecutors
import com.google.common.util.concurrent.SettableFuture
import concurrent.CompleterHolder
import concurrent.CompleterResolver
import java.util.concurrent.Executor

object Futures {
    fun getFuture(resolver: CompleterResolver): Result {
        val completer: CompleterHolder = SettableFuture.create()
        // The resolver receives the same future that is returned, so whatever it stores completes
        // the caller's future. The resolver's return value is discarded.
        resolver.attachCompleter(completer)
        return completer
    }
}

object Executors {
    fun direct(): Executor = MoreExecutors.directExecutor()
}

object Logger {
    fun error(tag: String, message: String) {
        Log.e(tag, message)
    }
}
