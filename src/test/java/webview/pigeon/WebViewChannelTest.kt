/*
 * Checks the channel side of WebViewPigeonHandler: each type is sent an argument list through
 * onMessage, and the reply list is compared. A success reply is [null] or a one-value list. A
 * throw during handling comes back as an error list instead of escaping. Host objects are either
 * fakes that record calls or Robolectric shadows that report them.
 */
package webview.pigeon

import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebStorage
import bridge.BridgeError
import bridge.SslErrorType
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.security.PublicKey
import java.security.cert.Certificate
import java.security.cert.CertificateEncodingException

@RunWith(RobolectricTestRunner::class)
class WebViewChannelTest {

    /**
     * replied starts as a String, so if no reply arrives before onMessage returns, the cast to
     * List fails the test.
     */
    private fun send(type: Int, vararg args: Any?): List<*> {
        var replied: Any? = "none"
        WebViewPigeonHandler(type).onMessage(args.toList()) { replied = it }
        return replied as List<*>
    }

    /**
     * The reply for a call that succeeds without a value.
     */
    private val none = listOf(null)

    private class Cert(private val bytes: ByteArray?) : Certificate("X.509") {
        // A null byte array makes getEncoded throw, which drives the encoding-failure path.
        override fun getEncoded() = bytes ?: throw CertificateEncodingException("bad")
        override fun verify(key: PublicKey) {}
        override fun verify(key: PublicKey, sigProvider: String) {}
        override fun toString() = "cert"
        override fun getPublicKey(): PublicKey? = null
    }

    @Test
    fun messageIsSentToItsTarget() {
        val received = mutableListOf<Int>()
        val handler = Handler(Looper.getMainLooper()) { received.add(it.what); true }
        // The reply comes back before delivery; the message with what=7 reaches its handler only
        // when the looper is idled.
        assertEquals(none, send(9, Message.obtain(handler, 7)))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(7), received)
    }

    @Test
    fun certificateIsEncodedAndAnEncodingFailureNamesRuntimeException() {
        assertArrayEquals(byteArrayOf(1, 2), send(10, Cert(byteArrayOf(1, 2)))[0] as ByteArray)
        val error = send(10, Cert(null))
        // The error list starts with the exception's simple class name, and its second element
        // carries the encoding failure's text.
        assertEquals("RuntimeException", error[0])
        assertTrue((error[1] as String).contains("CertificateEncodingException: bad"))
    }

    @Test
    fun customViewIsHiddenAndThrowsComeBackAsErrorLists() {
        var hidden = false
        assertEquals(none, send(11, WebChromeClient.CustomViewCallback { hidden = true }))
        assertTrue(hidden)

        val bridge = send(11, WebChromeClient.CustomViewCallback { throw BridgeError("c", "m", "d") })
        // A thrown BridgeError becomes exactly [code, message, details].
        assertEquals(listOf("c", "m", "d"), bridge)

        val other = send(11, WebChromeClient.CustomViewCallback { throw IllegalStateException("x") })
        // Any other throwable becomes its simple name, its toString(), and a "Cause: …,
        // Stacktrace: …" string.
        assertEquals("IllegalStateException", other[0])
        assertEquals("java.lang.IllegalStateException: x", other[1])
        assertTrue((other[2] as String).startsWith("Cause: null, Stacktrace: java.lang.IllegalStateException: x"))
    }

    @Test
    fun geolocationCallbackIsInvoked() {
        var call: List<Any>? = null
        val callback = android.webkit.GeolocationPermissions.Callback { o, a, r -> call = listOf(o, a, r) }
        assertEquals(none, send(13, callback, "https://a.test", true, false))
        assertEquals(listOf("https://a.test", true, false), call)
    }

    @Test
    fun permissionRequestIsGrantedOrDenied() {
        val granted = HostExample.Request()
        // The listed resources are granted as given, in order.
        assertEquals(none, send(15, granted, listOf("r1", "r2")))
        assertEquals("granted [r1, r2]", granted.outcome)

        val denied = HostExample.Request()
        assertEquals(none, send(16, denied))
        assertEquals("denied", denied.outcome)
    }

    @Test
    fun sslErrorIsMappedAndUnknownCodesBecomeUnknown() {
        val expired = SslError(SslError.SSL_EXPIRED, null as SslCertificate?, "https://a.test")
        assertEquals(listOf(SslErrorType.EXPIRED), send(17, expired))
        // A code outside the ones the handler maps comes back as UNKNOWN.
        val later = SslError(9, null as SslCertificate?, "https://a.test")
        assertEquals(listOf(SslErrorType.UNKNOWN), send(17, later))
    }

    @Test
    fun sslErrorHandlerIsCancelledOrProceeds() {
        val cancelled = SslErrorHandler()
        assertEquals(none, send(18, cancelled))
        assertTrue(shadowOf(cancelled).wasCancelCalled())
        assertFalse(shadowOf(cancelled).wasProceedCalled())

        val proceeded = SslErrorHandler()
        assertEquals(none, send(19, proceeded))
        assertTrue(shadowOf(proceeded).wasProceedCalled())
        assertFalse(shadowOf(proceeded).wasCancelCalled())
    }

    @Test
    fun settingsToggleIsSetOnlyWhereSupported() {
        val settings = HostExample.SafeBrowsingSettings()
        assertEquals(none, send(27, settings, true))
        assertTrue(settings.safeBrowsingEnabled)

        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is forced below O, where the toggle's feature is missing. The handler then
        // answers with UnsupportedOperationException and leaves the setting off. The finally block
        // restores the real level for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.N_MR1)
        try {
            val old = HostExample.SafeBrowsingSettings()
            val error = send(27, old, true)
            assertEquals("UnsupportedOperationException", error[0])
            assertFalse(old.safeBrowsingEnabled)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    @Test
    fun anyOtherTypeDeletesAllWebStorage() {
        var deleted = false
        // A WebStorage subclass records deleteAllData, since type 0 falls through to deleting all
        // web storage.
        val storage = object : WebStorage() {
            override fun deleteAllData() { deleted = true }
        }
        assertEquals(none, send(0, storage))
        assertTrue(deleted)
    }

    @Test
    fun dartRepliesAreHandledForNamedAndDefaultChannels() {
        // Type 12 has its own channel name, and 99 falls to the default one. Both must turn a
        // three-element list into a BridgeError, an empty list into success(Unit), and a non-list
        // into channel-error naming the channel.
        for ((type, channel) in listOf(12 to "DownloadListener.onDownloadStart", 99 to "WebView.onScrollChanged")) {
            val results = mutableListOf<Result<Any?>>()
            val handler = WebViewPigeonHandler({ result: Result<Any?> -> results.add(result) }, type)
            handler.reply(listOf("code", "message", null))
            handler.reply(emptyList<Any?>())
            handler.reply("no list")
            val error = results[0].exceptionOrNull() as BridgeError
            assertEquals(listOf("code", "message", null), listOf(error.code, error.errorMessage, error.details))
            assertEquals(Result.success(Unit), results[1])
            val lost = results[2].exceptionOrNull() as BridgeError
            assertEquals("channel-error", lost.code)
            assertTrue(lost.errorMessage!!.endsWith("webview_flutter_android.$channel'."))
        }
    }

    @Test(expected = ClassCastException::class)
    fun malformedErrorListFailsItsCast() {
        // The first element must be a String code, so an Int there fails the cast.
        WebViewPigeonHandler(21).reply(listOf(1, "message", null))
    }
}
