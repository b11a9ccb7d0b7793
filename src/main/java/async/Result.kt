/*
 * Names any Guava ListenableFuture as the shared type for asynchronous results.
 */
package async

import com.google.common.util.concurrent.ListenableFuture

typealias Result = ListenableFuture<*>
