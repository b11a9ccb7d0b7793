/*
 * Supplies one shared, already completed void future and a contract for turning a message into a
 * future.
 */
package futures

import async.Result
import com.google.common.util.concurrent.Futures

class EmptyFuture private constructor() {
    companion object {
        @JvmField val INSTANCE: Result = Futures.immediateVoidFuture()
    }
}

interface ResultTransformer {
    fun apply(message: Any?): Result
}
