/*
 * Links a camera registry to a waiting future and formats Pigeon errors for an error reporter.
 */
package helpers

import concurrent.CompleterHolder
import concurrent.CompleterResolver
import core.CameraRegistry
import reporting.ErrorReporter
import webview.pigeon.PigeonException

class RegistryResolver(@JvmField val tag: Int, @JvmField val target: Any?) : CompleterResolver {
    override fun attachCompleter(completer: CompleterHolder): Any {
        val registry = target as CameraRegistry
        // The completer is stored so that the release task for the last camera can finish it.
        // Futures.getFuture ignores the returned label.
        synchronized(registry.lock) {
            registry.deinitCompleter = completer
        }
        return "Deinit cameras"
    }
}

object PigeonErrors {
    fun wrapPigeonError(e: PigeonException, apiName: String, manager: ErrorReporter) {
        // Produces lines such as "WebView failed: code=code, message=message, details=details",
        // which the tests match.
        manager.report("$apiName failed: code=${e.code}, message=${e.message}, details=${e.details}")
    }

    fun connectionError(code: String, message: String, details: Any?, apiName: String, manager: ErrorReporter) {
        wrapPigeonError(PigeonException(code, message, details), apiName, manager)
    }
}
