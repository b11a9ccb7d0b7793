/*
 * Declares the capture and image callbacks, an image holder that forwards frames, and the registry
 * that a camera shutdown shares. RegistryResolver stores the deinit completer under
 * CameraRegistry's lock. DeferredAction takes the same lock to drain the releasing set and then
 * complete that completer.
 */
package core

import async.Result
import concurrent.CompleterHolder
import impl.CameraHandle
import impl.ImageReader
import io.Closeable
import tasks.ValueConsumer
import java.util.concurrent.Executor

/** The device's capture result, handed in by the camera. */
interface CaptureResult

interface CaptureCallback {
    fun onCaptureCompleted(result: CaptureResult)
}

class ImageReaderHolder(@JvmField val consumer: ValueConsumer) {
    @JvmField val lock = Any()
    @JvmField var imageCount = 0

    fun handleImage(reader: ImageReader) {
        val image = reader.acquireLatestImage()
        // A null means no image was ready, so it is skipped rather than passed to the consumer.
        if (image != null) {
            consumer.onValue(image)
        }
    }
}

class CameraRegistry {
    @JvmField val lock = Any()
    @JvmField val cameras: MutableMap<String, CameraHandle> = LinkedHashMap()
    @JvmField val releasing: MutableSet<CameraHandle> = HashSet()
    @JvmField var deinitFuture: Result? = null
    @JvmField var deinitCompleter: CompleterHolder? = null
}

class CameraShutdownTask(
    @JvmField val session: Closeable,
    @JvmField val registry: CameraRegistry,
    @JvmField val executor: Executor
)
