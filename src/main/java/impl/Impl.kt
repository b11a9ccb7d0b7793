/*
 * Declares the camera and image-reader interfaces that the device hands in, plus a Runnable that
 * finishes pending futures. The tag picks the job: run a session update and complete, complete
 * with the current availability, complete with null, or, by default, mark one camera's release as
 * finished in a CameraRegistry.
 */
package impl

import async.Result
import availability.CameraAvailabilityFetcher
import camera2.SessionConfigUpdater
import concurrent.CompleterHolder
import core.CameraRegistry

/** A camera the device opened, handed in by the device. */
interface CameraHandle {
    fun release(): Result
}

/** The device's image source, handed in by the device. */
interface ImageReader {
    fun acquireLatestImage(): Any?
}

interface ImageListener {
    fun onImageAvailable(reader: ImageReader)
}

class DeferredAction(
    @JvmField val tag: Int,
    @JvmField val target: Any?,
    @JvmField val completer: CompleterHolder?
) : Runnable {
    @JvmField var camera: CameraHandle? = null

    /**
     * This constructor is used once per released camera. Tag 0 selects the default branch, so no
     * completer is needed.
     */
    constructor(registry: CameraRegistry, camera: CameraHandle) : this(0, registry, null) {
        this.camera = camera
    }

    override fun run() {
        when (tag) {
            15 -> {
                (target as SessionConfigUpdater).update.run()
                // The future completes only after the update has run, so waiters see its effect.
                completer!!.set(null)
            }

            20 -> completer!!.set((target as CameraAvailabilityFetcher).availability)

            29 -> completer!!.set(null)

            else -> {
                val registry = target as CameraRegistry
                synchronized(registry.lock) {
                    registry.releasing.remove(camera)
                    // Only the last release completes the deinit future. With A and B releasing,
                    // A's run leaves {B} and stops; B's run empties the set and completes.
                    if (registry.releasing.isEmpty()) {
                        registry.deinitFuture = null
                        registry.deinitCompleter!!.set(null)
                    }
                }
            }
        }
    }
}
