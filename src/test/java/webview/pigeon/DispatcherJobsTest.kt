/*
 * Checks PigeonDispatcher jobs by tag and target under Robolectric. The jobs covered are instance
 * creation with duplicate identifiers, new-instance replies reaching the reporter, view class
 * matching, codec calls, value and failure routing, closing, and image handling. The seen list
 * records every output in order, so each test checks both content and count.
 */
package webview.pigeon

import android.webkit.WebStorage
import android.widget.Button
import android.widget.TextView
import camera2.ZslControlImpl
import com.google.common.util.concurrent.SettableFuture
import core.ImageReaderHolder
import functions.Codec
import impl.ImageReader
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import reporting.ErrorReporter
import reporting.ValueReporter
import tasks.Event
import tasks.ValueConsumer

@RunWith(RobolectricTestRunner::class)
class DispatcherJobsTest {
    /**
     * Entries are added in call order, so assertions compare whole sequences.
     */
    private val seen = ArrayList<Any?>()
    /**
     * Every error the holder reports is added to seen.
     */
    private val holder = PigeonInstanceHolder(InstanceRegistry()) { seen.add(it) }

    /**
     * Calls next on every acquire, so a test can script a null, a value or a throw.
     */
    private fun reader(next: () -> Any?) = object : ImageReader { override fun acquireLatestImage() = next() }

    private fun send(dispatcher: PigeonDispatcher, identifier: Long): List<*> {
        var reply: Any? = null
        // The reply must arrive synchronously inside onMessage; otherwise reply stays null and the
        // cast fails.
        dispatcher.onMessage(listOf(identifier)) { reply = it }
        return reply as List<*>
    }

    @Test
    fun createWebStorageRefusesAUsedIdentifier() {
        val dispatcher = PigeonDispatcher(3, WebStorageApi(holder))
        // A successful creation replies with a single null.
        assertEquals(listOf(null), send(dispatcher, 7L))
        assertTrue(holder.instanceManager.instances[7L] is WebStorage)
        // Reusing 7 must produce an error list. Its first entry is the exception's simple class
        // name and its third is a cause-and-stacktrace string.
        val error = send(dispatcher, 7L)
        assertEquals("IllegalArgumentException", error[0])
        assertTrue((error[2] as String).startsWith("Cause: null, Stacktrace: "))
    }

    @Test
    fun createProxyRefusesAUsedIdentifier() {
        val api = ProxyApi(holder)
        assertEquals(listOf(null), send(PigeonDispatcher(0, api), 8L))
        // The stored instance must be a ProxyImpl that wraps the same api object.
        assertSame(api, (holder.instanceManager.instances[8L] as ProxyImpl).api)
        assertEquals("IllegalArgumentException", send(PigeonDispatcher(0, api), 8L)[0])
    }

    @Test
    fun newInstanceReplyReportsErrorsAndLostChannels() {
        // A reply holding one null counts as success and reports nothing, which the final size of
        // 2 confirms.
        PigeonDispatcher(4, holder).onNewInstanceReply(listOf(null))
        PigeonDispatcher(4, holder).onNewInstanceReply(listOf("code", "message", "details"))
        // A null reply must be reported as a WebStorage channel-error that names its pigeon_new
        // channel.
        PigeonDispatcher(2, holder).onNewInstanceReply(null)
        assertEquals("WebView failed: code=code, message=message, details=details", seen[0])
        val lost = seen.last() as String
        assertTrue(lost, lost.startsWith("WebStorage failed: code=channel-error") && ".WebStorage.pigeon_new" in lost)
        assertEquals(2, seen.size)
    }

    @Test
    fun viewMatchesAnyClass() {
        val view = TextView(RuntimeEnvironment.getApplication())
        // TextView matches because it is one of the listed classes; an empty array matches
        // nothing.
        assertTrue(PigeonDispatcher(0, arrayOf(Button::class.java, TextView::class.java)).matchesAnyClass(view))
        assertFalse(PigeonDispatcher(0, arrayOf<Class<*>>()).matchesAnyClass(view))
    }

    @Test
    fun transformReturnsTheCodecsFuture() {
        val future = SettableFuture.create<Any?>()
        // The codec's future must come back unchanged, and the codec must receive the raw message.
        assertSame(future, PigeonDispatcher(0, Codec { seen.add(it); future }).apply("m"))
        assertEquals(listOf("m"), seen)
    }

    @Test
    fun valueGoesToTheReporterOnTag15ElseToTheCodec() {
        // Tag 15 sends values to a ValueReporter, while tag 0 sends them to a Codec.
        PigeonDispatcher(15, ValueReporter { seen.add("reported $it") }).onValue(1)
        PigeonDispatcher(0, Codec { seen.add("coded $it") }).onValue(2)
        assertEquals(listOf("reported 1", "coded 2"), seen)
    }

    @Test
    fun failureReportsTheMessageElseTheException() {
        val dispatcher = PigeonDispatcher(0, ErrorReporter { seen.add(it) })
        dispatcher.onFailure(Exception("disk full"))
        // With no message, the exception's toString, which is its class name, is reported instead.
        dispatcher.onFailure(IllegalStateException())
        assertEquals(listOf("disk full", "java.lang.IllegalStateException"), seen)
    }

    @Test
    fun closeOnResultClosesTheTarget() {
        PigeonDispatcher(0, java.io.Closeable { seen.add("closed") }).closeOnResult(object : Event {})
        assertEquals(listOf("closed"), seen)
    }

    @Test
    fun zslImageGoesToTheRepoAndAFailureIsLogged() {
        val zsl = ZslControlImpl()
        // A null image is skipped and a real one is stored. A throwing reader is logged once under
        // ZslControlImpl, with the message ending in the exception text.
        PigeonDispatcher(14, zsl).onImageAvailable(reader { null })
        PigeonDispatcher(14, zsl).onImageAvailable(reader { "frame" })
        PigeonDispatcher(14, zsl).onImageAvailable(reader { throw IllegalStateException("closed") })
        assertEquals(listOf("frame"), zsl.mediaRepo.images)
        assertTrue(ShadowLog.getLogsForTag("ZslControlImpl").single().msg.endsWith("= closed"))
    }

    @Test
    fun countedImagesAreHandedOn() {
        val counter = ImageReaderHolder(object : ValueConsumer { override fun onValue(value: Any?) { seen.add(value) } })
        // The iterator-backed reader yields a, then b, so two calls must give a count of 2 and
        // forward both in order.
        val images = listOf("a", "b").iterator().let { reader(it::next) }
        repeat(2) { PigeonDispatcher(0, counter).onImageAvailable(images) }
        assertEquals(2, counter.imageCount)
        assertEquals(listOf("a", "b"), seen)
    }
}
