/*
 * A settable Guava future acts as the completer, and resolvers attach it to their own state.
 */
package concurrent

import com.google.common.util.concurrent.SettableFuture

typealias CompleterHolder = SettableFuture<Any?>

interface CompleterResolver {
    fun attachCompleter(completer: CompleterHolder): Any
}
