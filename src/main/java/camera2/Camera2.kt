/*
 * Small camera helpers: a session update bound to an executor, a listener that completes a pending
 * future with the capture result, and a repository that collects images.
 */
package camera2

import concurrent.CompleterHolder
import core.CaptureCallback
import core.CaptureResult
import java.util.concurrent.Executor

class SessionConfigUpdater(@JvmField val executor: Executor, @JvmField val update: Runnable)

class CompleteListener : CaptureCallback {
    @JvmField var completer: CompleterHolder? = null

    override fun onCaptureCompleted(result: CaptureResult) {
        // If no completer is attached, the result is dropped.
        completer?.set(result)
    }
}

class ZslControlImpl {
    @JvmField val mediaRepo = MediaRepo()
}

class MediaRepo {
    @JvmField val images: MutableList<Any> = ArrayList()

    fun onImage(image: Any) {
        images.add(image)
    }
}
