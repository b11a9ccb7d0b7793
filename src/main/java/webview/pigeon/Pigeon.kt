/*
 * Holds Pigeon error data, an identifier-to-instance registry, and holders that tie the registry
 * to an error reporter for the web storage and proxy APIs.
 */
package webview.pigeon

import reporting.ErrorReporter

class PigeonException(@JvmField val code: String, message: String?, @JvmField val details: Any?) :
    RuntimeException(message)

class InstanceRegistry {
    @JvmField val instances: MutableMap<Long, Any> = HashMap()

    fun add(identifier: Long, instance: Any) {
        // A duplicate identifier throws IllegalArgumentException before anything is stored, so the
        // first instance stays.
        require(identifier !in instances) { "Identifier is already in use: $identifier" }
        instances[identifier] = instance
    }
}

class PigeonInstanceHolder(@JvmField val instanceManager: InstanceRegistry, @JvmField val manager: ErrorReporter)

class WebStorageApi(@JvmField val registrar: PigeonInstanceHolder)

class ProxyApi(@JvmField val registrar: PigeonInstanceHolder)

class ProxyImpl(@JvmField val api: ProxyApi)
