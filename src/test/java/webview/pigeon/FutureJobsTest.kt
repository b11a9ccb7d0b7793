/*
 * Checks futures that Futures.getFuture builds over PigeonDispatcher for session updates,
 * availability, capture requests and camera shutdown. A queuing executor lets each test hold work
 * back and prove that a future stays pending until that work runs.
 */
package webview.pigeon

import async.Result
import availability.CameraAvailabilityFetcher
import camera2.CompleteListener
import camera2.SessionConfigUpdater
import com.google.common.util.concurrent.SettableFuture
import core.CameraRegistry
import core.CameraShutdownTask
import core.CaptureResult
import impl.CameraHandle
import org.junit.Assert.*
import org.junit.Test
import shared.Executors
import shared.Futures
import java.util.concurrent.Executor

class FutureJobsTest {
    /**
     * Runnables are collected here rather than run, so the test decides when they execute.
     */
    private val queued = ArrayList<Runnable>()
    /**
     * Counts session closes across every shutdown call.
     */
    private var closed = 0

    /**
     * Each call closes a fresh counting session and attaches a completer through tag 0.
     */
    private fun shutdown(registry: CameraRegistry, executor: Executor = Executors.direct()) =
        Futures.getFuture(PigeonDispatcher(0, CameraShutdownTask({ closed++ }, registry, executor)))

    private fun camera(release: Result) = object : CameraHandle { override fun release() = release }

    @Test
    fun sessionConfigUpdateRunsOnTheExecutorBeforeItCompletes() {
        var updated = false
        // The update must run only on the executor, and completion must come after it.
        val future = Futures.getFuture(PigeonDispatcher(11, SessionConfigUpdater({ queued.add(it) }) { updated = true }))
        assertFalse(future.isDone)
        queued.single().run()
        assertTrue(updated)
        assertTrue(future.isDone)
    }

    @Test
    fun cameraAvailabilityCompletesWithTheCurrentValueOnTheExecutor() {
        val fetcher = CameraAvailabilityFetcher { queued.add(it) }
        val future = Futures.getFuture(PigeonDispatcher(13, fetcher))
        // The value is set after the request but still seen, because it is read when the queued
        // task runs.
        fetcher.availability = 2
        queued.single().run()
        assertEquals(2, future.get())
    }

    @Test
    fun requestCompletesWithTheCaptureResult() {
        val listener = CompleteListener()
        val future = Futures.getFuture(PigeonDispatcher(19, listener))
        assertFalse(future.isDone)
        val result = object : CaptureResult {}
        // Delivering a result through tag 0 completes the earlier request with that same object.
        PigeonDispatcher(0, listener).onCaptureCompleted(result)
        assertSame(result, future.get())
    }

    @Test
    fun shutdownCompletesOnTheExecutorOnceEveryCameraIsReleased() {
        // With no cameras, shutdown is already done.
        assertTrue(shutdown(CameraRegistry()).isDone)
        val registry = CameraRegistry()
        val releases = List(3) { SettableFuture.create<Any?>() }
        registry.cameras["0"] = camera(releases[0])
        registry.cameras["1"] = camera(releases[1])
        val future = shutdown(registry) { queued.add(it) }
        // Both shutdowns so far closed their session, and the camera map is emptied.
        assertEquals(2, closed)
        assertTrue(registry.cameras.isEmpty())
        // A shutdown started while releases are pending completes only after both cameras finish
        // releasing.
        val again = shutdown(registry)
        releases[0].set(null)
        assertFalse(again.isDone)
        releases[1].set(null)
        assertTrue(again.isDone)
        // The first shutdown waits for its single queued task, which runs next.
        assertFalse(future.isDone)
        queued.single().run()
        assertTrue(future.isDone)
        registry.cameras["2"] = camera(releases[2])
        // A new unreleased camera makes a later shutdown pending again.
        assertFalse(shutdown(registry).isDone)
    }
}
