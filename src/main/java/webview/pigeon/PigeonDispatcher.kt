/*
 * A single class implements many callback interfaces so that one object can stand in for a variety
 * of camera, image, messaging and WebView callbacks. The integer tag fixed at construction picks
 * which branch runs in methods that switch on it, and the target is cast to whatever type that
 * branch expects. A tag and target that do not match fail with a ClassCastException when the
 * callback fires. Callbacks that do not switch on tag simply forward to the target. Message
 * replies follow one list shape: [null] on success, or three error fields.
 */
package webview.pigeon

import android.util.Log
import android.view.View
import android.webkit.WebStorage
import async.Result
import availability.CameraAvailabilityFetcher
import camera2.CompleteListener
import camera2.SessionConfigUpdater
import camera2.ZslControlImpl
import channels.MessageReply
import concurrent.CompleterHolder
import concurrent.CompleterResolver
import core.CameraShutdownTask
import core.CaptureCallback
import core.CaptureResult
import core.ImageReaderHolder
import functions.Codec
import futures.EmptyFuture
import futures.ResultTransformer
import helpers.PigeonErrors
import helpers.RegistryResolver
import impl.DeferredAction
import impl.ImageListener
import impl.ImageReader
import io.Closeable
import messaging.MessageHandler
import messaging.ReplyHandler
import reporting.ErrorReporter
import reporting.ValueReporter
import shared.Executors
import shared.Futures
import shared.Logger
import tasks.CloseHandler
import tasks.Event
import tasks.FailureHandler
import tasks.ValueConsumer
import views.ViewPredicate

/**
 * Shared callback object: [tag] selects which behaviour a callback runs, [target] is the object it works on.
 */
class PigeonDispatcher(@JvmField val tag: Int, @JvmField val target: Any?) :
    ReplyHandler, MessageHandler, ViewPredicate, ResultTransformer, CompleterResolver, ImageListener, ValueConsumer, FailureHandler, CloseHandler, CaptureCallback {

    /**
     * Tag 14 passes the newest image to the target's mediaRepo. Any other tag bumps the holder's
     * image count and then lets the holder handle the reader.
     */
    override fun onImageAvailable(reader: ImageReader) {
        when (tag) {
            14 -> {
                val zslControlImpl = this.target as ZslControlImpl
                try {
                    // acquireLatestImage can return null when nothing is queued, and that case is
                    // skipped. An IllegalStateException is logged and the image is dropped.
                    val image = reader.acquireLatestImage()
                    if (image != null) {
                        zslControlImpl.mediaRepo.onImage(image)
                    }
                } catch (e: IllegalStateException) {
                    Logger.error(
                        "ZslControlImpl",
                        "Failed to acquire latest image " + "IllegalStateException = ${e.message}"
                    )
                }
            }

            else -> {
                val holder = target as ImageReaderHolder
                // Only the counter update holds holder.lock, so handleImage runs without the lock.
                synchronized(holder.lock) {
                    holder.imageCount++
                }
                holder.handleImage(reader)
            }
        }
    }

    /**
     * The Codec's return value is cast to Result whatever the tag.
     */
    override fun apply(message: Any?): Result {
        return (target as Codec).call(message) as Result
    }

    /**
     * Returns at the first class the view is an instance of. An empty array yields false.
     */
    override fun matchesAnyClass(view: View): Boolean {
        val classes: Array<Class<*>> = target as Array<Class<*>>
        for (viewClass in classes) {
            if (viewClass.isInstance(view)) {
                return true
            }
        }
        return false
    }

    /**
     * Tag 15 reports the value, and every other tag passes it to the Codec and discards the
     * return.
     */
    override fun onValue(value: Any?) {
        when (tag) {
            15 -> {
                (target as ValueReporter).report(value)
            }

            else -> {
                (target as Codec).call(value)
            }
        }
    }

    /**
     * Tag 3 registers the WebStorage singleton under the identifier in args[0], and other tags
     * register a new ProxyImpl wrapping the api. Inside the try, exactly one reply is sent. A
     * PigeonException becomes [code, message, details], while any other Throwable becomes [simple
     * class name, toString, cause plus stack trace].
     */
    override fun onMessage(message: Any?, reply: MessageReply) {
        when (tag) {
            3 -> {
                val api = target as WebStorageApi
                val args = message as List<Any?>
                // This cast and the list cast run before the try, so a wrongly shaped message
                // throws to the caller without a reply.
                val identifier = args[0] as Long
                val list: List<Any?> = try {
                    (api.registrar.instanceManager as InstanceRegistry).add(identifier, WebStorage.getInstance())
                    listOf(null)
                } catch (e: Throwable) {
                    if (e is PigeonException) {
                        listOf(e.code, e.message, e.details)
                    } else {
                        listOf(
                            e.javaClass.simpleName,
                            e.toString(),
                            "Cause: " + e.cause + ", Stacktrace: " + Log.getStackTraceString(e)
                        )
                    }
                }
                reply.reply(list)
            }

            else -> {
                val api = target as ProxyApi
                val args = message as List<Any?>
                val identifier = args[0] as Long
                val list: List<Any?> = try {
                    (api.registrar.instanceManager as InstanceRegistry).add(identifier, ProxyImpl(api))
                    listOf(null)
                } catch (e: Throwable) {
                    if (e is PigeonException) {
                        listOf(e.code, e.message, e.details)
                    } else {
                        listOf(
                            e.javaClass.simpleName,
                            e.toString(),
                            "Cause: " + e.cause + ", Stacktrace: " + Log.getStackTraceString(e)
                        )
                    }
                }
                reply.reply(list)
            }
        }
    }

    /**
     * Forwards the result unchanged to the target's own CaptureCallback, ignoring tag.
     */
    override fun onCaptureCompleted(result: CaptureResult) {
        (this.target as CaptureCallback).onCaptureCompleted(result)
    }

    /**
     * Tags 0, 1, 2, 4, 5 and 7 name their APIs, and any other tag, including 3 and 6, is labelled
     * X509Certificate. For example, with tag 4 a non-list reply reports the channel ending in
     * WebView.pigeon_newInstance.
     */
    override fun onNewInstanceReply(message: Any?) {
        val apiName = when (tag) {
            0 -> "WebResourceResponse"
            1 -> "WebSettings"
            2 -> "WebStorage"
            4 -> "WebView"
            5 -> "WebViewClient"
            7 -> "WebViewPoint"
            else -> "X509Certificate"
        }
        val manager = (target as PigeonInstanceHolder).manager
        if (message is List<*>) {
            // A reply with more than one element carries an error; a success reply needs no handling.
            if (message.size > 1) {
                PigeonErrors.wrapPigeonError(
                    PigeonException(
                        message[0] as String,
                        message[1] as String,
                        message[2] as String?
                    ), apiName, manager
                )
            }
        } else {
            PigeonErrors.connectionError(
                "channel-error",
                "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.$apiName.pigeon_newInstance'.",
                "",
                apiName,
                manager
            )
        }
    }

    /**
     * Returns a descriptive label. Tags 11 and 13 hand the completer to a DeferredAction on the
     * target's executor, and tag 19 only stores it on the listener for later completion.
     */
    override fun attachCompleter(completer: CompleterHolder): Any {
        when (tag) {
            11 -> {
                val updater = target as SessionConfigUpdater
                updater.executor.execute(DeferredAction(15, updater, completer))
                return "updateSessionConfigAsync"
            }

            13 -> {
                val fetcher = target as CameraAvailabilityFetcher
                fetcher.executor.execute(DeferredAction(20, fetcher, completer))
                return "FetchData for CameraAvailability"
            }

            19 -> {
                val listener = target as CompleteListener
                listener.completer = completer
                return "RequestCompleteListener[$listener]"
            }

            else -> {
                // The session is closed before the registry lock is taken. If no cameras remain,
                // any existing deinit future is returned, otherwise an EmptyFuture, and nothing is
                // stored. With two cameras, both go into releasing, both get release calls and the
                // map is emptied. A second shutdown then finds the map empty and gets the same
                // pending future.
                val task = target as CameraShutdownTask
                task.session.close()
                val registry = task.registry
                val deinitFuture: Result = synchronized(registry.lock) {
                    if (registry.cameras.isEmpty()) {
                        registry.deinitFuture ?: EmptyFuture.INSTANCE
                    } else {
                        var pending = registry.deinitFuture
                        if (pending == null) {
                            // The future is created only once and then reused, so overlapping
                            // shutdowns wait on one future.
                            pending = Futures.getFuture(RegistryResolver(1, registry))
                            registry.deinitFuture = pending
                        }
                        registry.releasing.addAll(registry.cameras.values)
                        for (camera in registry.cameras.values) {
                            // Per-camera listeners run on the direct executor, in whatever thread
                            // completes the release.
                            camera.release().addListener(DeferredAction(registry, camera), Executors.direct())
                        }
                        registry.cameras.clear()
                        pending
                    }
                }
                // The completer is resolved from task.executor only after the deinit future
                // finishes.
                deinitFuture.addListener(DeferredAction(29, task, completer), task.executor)
                return "CameraX shutdownInternal"
            }
        }
    }

    /**
     * The event is ignored, and the target is closed on any result.
     */
    override fun closeOnResult(event: Event) {
        (target as Closeable).close()
    }

    /**
     * localizedMessage may be null, in which case toString supplies the reported text.
     */
    override fun onFailure(e: Exception) {
        (target as ErrorReporter).report(e.localizedMessage ?: e.toString())
    }
}
