/*
 * Drives WebViewPigeonHandler through each of its roles by handing it platform objects or
 * Robolectric fakes, and prints one line per job. Channel messages go through onMessage with a
 * reply lambda that prints the reply. An optional after block reads the host object's state once
 * the handler has acted on it. Task callbacks wait on the main looper, so each task step idles the
 * looper before reading results. The nested Request, SafeBrowsingSettings and MapContainer classes
 * record what the handler did, and the tests in this package reuse them.
 */
package webview.pigeon

import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Size
import android.view.Surface
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebStorage
import bridge.BridgeError
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.firestore.FirebaseFirestoreException
import common.SurfaceRequestHolder
import components.DependencyContainer
import components.DependencyKey
import events.EventRecord
import io.grpc.Status
import io.grpc.StatusException
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboWebSettings
import registry.RegistryEntry
import remote.ResultAction
import java.security.cert.CertificateFactory
import java.util.concurrent.Executor
import java.util.function.Consumer

/**
 * Plays the hosts of WebViewPigeonHandler: the WebView channels and their Dart side, Play
 * Services tasks, the component container, the camera's surface request and the event transport.
 * Prints one line a job.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {

    /**
     * Base64 body of an X.509 certificate; run() wraps it in PEM header and footer lines before
     * parsing it.
     */
    private val pem = """
        MIIBRDCB7KADAgECAgkAx4+Gqjm608AwCgYIKoZIzj0EAwIwFzEVMBMGA1UEAxMM
        aG9zdC5leGFtcGxlMB4XDTI2MTIxNjIzNDcwMFoXDTM2MTIxMzIzNDcwMFowFzEV
        MBMGA1UEAxMMaG9zdC5leGFtcGxlMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE
        Dy/T7EtNI7frttpsZppIHEaaOgeDhg9CW5EYEJpSR710mFLkNMFuhf4BmAqYMbr9
        xC+7UBc3TeJBJIbrFXLoVKMhMB8wHQYDVR0OBBYEFF8+mRo/LgBQmJpUIF665FPN
        8hk/MAoGCCqGSM49BAMCA0cAMEQCIGleXaXEqfjftG9dWocJpyCR1ApqYyBoegrH
        VSwM3iHJAiB5Ch3DwB54eLOWiTga1XMGHx/A10zQ2azPRxzJNUCvYA==
    """.trimIndent()

    /**
     * A getter, so each use fetches the main looper's shadow; its idle() runs the work queued
     * there, which is where forwarded messages and task callbacks wait.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())

    /**
     * A byte array prints as its size, because its own toString gives only an identity. Lists
     * recurse, so a certificate reply of two bytes prints as "[2 bytes]".
     */
    private fun show(value: Any?): String = when (value) {
        is ByteArray -> "${value.size} bytes"
        is List<*> -> value.joinToString(", ", "[", "]") { show(it) }
        else -> value.toString()
    }

    /** The channel's side: sends [args] to a handler of [type] and prints the reply. */
    private fun channel(label: String, type: Int, vararg args: Any?, after: () -> String = { "" }) {
        // The after block is evaluated inside the reply lambda, so it reports the host object's
        // state when the handler replies, not when channel() was called.
        WebViewPigeonHandler(type).onMessage(args.toList()) { println("$label type $type: reply ${show(it)} ${after()}") }
    }

    private fun task(label: String, type: Int, task: Task<Any?>) {
        // Without an executor, continueWith runs the handler on the main thread, so nothing is
        // decided until the looper is idled on the next line.
        val result = task.continueWith(WebViewPigeonHandler(type))
        looper.idle()
        // A failed result is read as a FirebaseFirestoreException to print its code; for the
        // NOT_FOUND task below this prints code NOT_FOUND with the message "no such document".
        val outcome = if (result.isSuccessful) "result ${result.result}" else "failed ${result.exception}, code ${(result.exception as FirebaseFirestoreException).code}"
        println("$label type $type: $outcome")
    }

    /** A permission request that records its outcome; the tests use it too. */
    class Request : PermissionRequest() {
        var outcome = "undecided"
        override fun getOrigin() = null
        override fun getResources() = arrayOf<String>()
        override fun grant(resources: Array<String>) { outcome = "granted ${resources.toList()}" }
        override fun deny() { outcome = "denied" }
    }

    /** WebSettings that keep safe browsing, which Robolectric's drop; the tests use it too. */
    class SafeBrowsingSettings : RoboWebSettings() {
        /**
         * Holds the toggle in a field so that a value set through SettingsCompat can be read back
         * after the handler runs.
         */
        private var safeBrowsing = false
        override fun getSafeBrowsingEnabled() = safeBrowsing
        override fun setSafeBrowsingEnabled(enabled: Boolean) { safeBrowsing = enabled }
    }

    /** A container that holds a set of instances under each key; the tests use it too. */
    class MapContainer(private val sets: Map<DependencyKey<*>, Set<*>>) : DependencyContainer {
        /**
         * The map's values are typed Set<*>, so the lookup is cast to Set<T>. A key with no entry
         * gives an empty set. Because DependencyKey is a data class, a key built again from the
         * same class finds the stored set.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T> setOf(key: DependencyKey<T>) = (sets[key] ?: emptySet<T>()) as Set<T>
    }

    @Test
    fun run() {
        var delivered = "not delivered"
        val handler = Handler(Looper.getMainLooper()) { delivered = "delivered what=${it.what}"; true }
        var reply: Any? = null
        // The reply arrives at once, but the forwarded message is only queued, so delivered is
        // read after the looper is idled.
        WebViewPigeonHandler(9).onMessage(listOf(Message.obtain(handler, 1))) { reply = it }
        looper.idle()
        println("message type 9: reply ${show(reply)} $delivered")

        val certificate = CertificateFactory.getInstance("X.509")
            .generateCertificate("-----BEGIN CERTIFICATE-----\n$pem\n-----END CERTIFICATE-----\n".byteInputStream())
        channel("certificate", 10, certificate)

        var hidden = false
        // hidden turns true when the handler calls the callback's onCustomViewHidden, and the
        // after block reports it.
        channel("custom view", 11, WebChromeClient.CustomViewCallback { hidden = true }) { "hidden=$hidden" }

        var prompt = ""
        channel("geolocation", 13, GeolocationPermissions.Callback { o, a, r -> prompt = "$o allow=$a retain=$r" },
            "https://maps.example", true, false) { prompt }

        val granted = Request()
        channel("permission", 15, granted, listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) { granted.outcome }
        val denied = Request()
        channel("permission", 16, denied) { denied.outcome }

        // The null is cast to SslCertificate to pick that SslError constructor over the one that
        // takes an X509Certificate.
        channel("ssl error", 17, SslError(SslError.SSL_EXPIRED, null as SslCertificate?, "https://old.example"))

        val cancelled = SslErrorHandler()
        channel("ssl handler", 18, cancelled) { "cancelled=${shadowOf(cancelled).wasCancelCalled()}" }
        val proceeded = SslErrorHandler()
        channel("ssl handler", 19, proceeded) { "proceeded=${shadowOf(proceeded).wasProceedCalled()}" }

        val settings = SafeBrowsingSettings()
        // The toggle is set only where the platform has the feature; on older levels the handler
        // answers with an error list instead.
        channel("settings", 27, settings, true) { "safeBrowsingEnabled=${settings.safeBrowsingEnabled}" }

        channel("web storage", 0, WebStorage.getInstance())

        val outcomes = mutableListOf<String>()
        // Each outcome is "success" or, for a failure, the BridgeError's code and message joined
        // by a colon.
        val dart = { result: Result<Any?> -> outcomes.add(result.exceptionOrNull()?.let { (it as BridgeError).code + ": " + it.errorMessage } ?: "success") }
        // A three-element list comes back as a failure, so this adds "denied: download refused".
        WebViewPigeonHandler(dart, 12).reply(listOf("denied", "download refused", null))
        WebViewPigeonHandler(dart, 12).reply(listOf(null))
        // A reply that is not a list becomes a failure with code channel-error.
        WebViewPigeonHandler(dart, 1).reply("no connection")
        println("dart replies types 12, 1: callback got $outcomes")

        task("firestore task", 2, Tasks.forResult(null))
        task("firestore task", 2, Tasks.forException(StatusException(Status.NOT_FOUND.withDescription("no such document"))))
        task("fixed value", 5, Tasks.forResult(null))
        task("fixed value", 7, Tasks.forResult(null))

        var performed = false
        // The success listener also runs on the main thread, so performed is read only after the
        // looper is idled.
        Tasks.forResult<Any?>(ResultAction { performed = true }).addOnSuccessListener(WebViewPigeonHandler(0))
        looper.idle()
        println("success listener type 0: action performed=$performed")

        val entries = setOf(object : RegistryEntry {}, object : RegistryEntry {})
        val container = MapContainer(mapOf(DependencyKey.of(RegistryEntry::class.java) to entries))
        println("installations type 3: installation id ${WebViewPigeonHandler(3).create(container)}")
        val publisher = WebViewPigeonHandler(0).create(container) as registry.EntryPublisher
        println("publisher type 0: publisher of ${publisher.entries.size} entries, registry ${publisher.registry}")

        WebViewPigeonHandler(0).onSurfaceRequested(object : SurfaceRequestHolder {
            override val resolution = Size(1280, 720)
            override fun provideSurface(surface: Surface, executor: Executor, listener: Consumer<Any?>) {
                val before = surface.isValid
                // The executor runs the listener before execute returns. The surface is therefore
                // already released when its validity is read again, and this prints valid=true,
                // then valid=false.
                executor.execute { listener.accept(null) }
                println("surface type 0: ${resolution} surface valid=$before, after release valid=${surface.isValid}")
            }
        })

        // The record is written as one UTF-8 JSON object, with the name under "name" and the
        // fields map nested under "fields".
        val bytes = WebViewPigeonHandler(0).apply(EventRecord("page_view", mapOf("url" to "https://a.example", "ms" to 120)))
        println("event encoding type 0: ${String(bytes as ByteArray, Charsets.UTF_8)}")
    }
}
