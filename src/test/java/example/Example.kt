/*
 * Prints sample replies for creating WebStorage 1 twice, then hands one ZSL image to the media
 * repository.
 */
package example

import camera2.ZslControlImpl
import impl.ImageReader
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import webview.pigeon.*

/** Plays the host's channel and camera. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val create = PigeonDispatcher(3, WebStorageApi(PigeonInstanceHolder(InstanceRegistry()) {}))
        create.onMessage(listOf(1L)) { println("create WebStorage 1: $it") }
        // Reusing identifier 1 must give an error reply, and only its first two entries are
        // printed.
        create.onMessage(listOf(1L)) { println("again: " + (it as List<*>).take(2)) }
        val zsl = ZslControlImpl()
        PigeonDispatcher(14, zsl).onImageAvailable(object : ImageReader {
            override fun acquireLatestImage() = "frame 1"
        })
        // Shows the frame that the ZSL path stored.
        println("ZSL mediaRepo holds: ${zsl.mediaRepo.images}")
    }
}
