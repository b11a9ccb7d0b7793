/*
 * Pairs an executor with a camera availability value that a deferred task reads later.
 */
package availability

import java.util.concurrent.Executor

class CameraAvailabilityFetcher(@JvmField val executor: Executor) {
    @JvmField var availability: Any? = null
}
