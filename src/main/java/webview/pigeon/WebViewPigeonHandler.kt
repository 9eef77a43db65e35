/*
 * Turns one integer, fixed at construction, into a choice among a dozen unrelated jobs that share
 * a single instance: encoding event records to bytes, building dependency instances, supplying an
 * off-screen surface, resolving Flutter pigeon channel replies into a Result callback, running
 * host-side channel calls against WebView platform objects, and mapping Task outcomes. Each
 * interface method switches on type on its own, so an instance gives the intended behaviour only
 * when its type matches the method the caller invokes. The reply and message paths share one list
 * format: more than one element is an error triple of code, message and details, and a wrapped
 * single value is success. The only state beyond type is the callback set by the secondary
 * constructor, and no method changes it afterwards.
 */
package webview.pigeon

import android.graphics.SurfaceTexture
import android.net.http.SslError
import android.os.Message
import android.util.Log
import android.view.Surface
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebStorage

import arrays.ArrayUtils
import bridge.BridgeError
import bridge.SslErrorType
import common.ChannelErrors
import common.ChannelReply
import common.SurfaceRequestHolder
import common.SurfaceRequestListener
import compat.SettingsCompat
import components.DependencyContainer
import components.DependencyKey
import components.InstanceFactory
import encoding.EncoderHolder
import errors.ErrorMapper
import events.EventRecord
import executors.ExecutorProvider
import feature.FeatureSupport
import messaging.MessageHandler
import messaging.ReplyCallback
import registry.EntryPublisher
import registry.EntryRegistry
import registry.RegistryEntry
import remote.CallFailedException
import remote.CallFailedRuntimeException
import remote.ResultAction
import results.ResultLists
import surface.SurfaceReleaseListener
import transform.Transformer

import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.installations.FirebaseInstallationsRegistrar

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.security.cert.Certificate
import java.security.cert.CertificateEncodingException

/**
 * Callback shared by several channels, tasks and factories; [type] selects which behaviour runs.
 */
class WebViewPigeonHandler(@JvmField val type: Int) : OnSuccessListener<Any?>, SurfaceRequestListener,
    Continuation<Any?, Any?>, InstanceFactory, Transformer, MessageHandler, ReplyCallback {

    /** Receives the outcome of [reply]: success, or the error that the Dart side or the channel gave. */
    private var callback: ((Result<Any?>) -> Unit)? = null

    /**
     * For the reply types the source is the callback that [reply] hands its result to; for the
     * other types it is ignored and only type is kept.
     */
    @Suppress("UNCHECKED_CAST")
    constructor(source: Any?, type: Int) : this(type) {
        // Because generic parameter types are erased, the safe cast checks only that source is
        // some one-argument function. Anything else leaves callback null, and reply then finishes
        // without notifying anyone, since every branch calls it through ?.invoke.
        callback = source as? (Result<Any?>) -> Unit
    }

    /**
     * Type is ignored here. Input must be an EventRecord or a ClassCastException escapes. The
     * record is written through the shared encoder into an in-memory stream, and the bytes are
     * returned.
     */
    override fun apply(input: Any?): Any? {
        val record = input as EventRecord
        val encoder = EncoderHolder.encoder
        val stream = ByteArrayOutputStream()
        try {
            encoder.encode(stream, record)
        } catch (e: IOException) {
            // encoding failures are ignored; whatever was written is returned
        }
        // After an IOException this still returns whatever the encoder wrote before failing, which
        // may be an empty array, so callers cannot tell a partial encoding from a complete one.
        return stream.toByteArray()
    }

    /**
     * Type 3 delegates entirely to the installations registrar. Every other type builds an
     * EntryPublisher from the container's RegistryEntry set and the process-wide EntryRegistry,
     * creating that registry on first use.
     */
    override fun create(container: DependencyContainer): Any? {
        when (type) {
            3 -> return FirebaseInstallationsRegistrar.createInstallations(container)
            else -> {
                // The set is fetched from the container on every call rather than cached, so each
                // publisher receives whatever set the container resolves at that moment.
                val entries = container.setOf(DependencyKey.of(RegistryEntry::class.java))
                // This is double-checked creation. The first read skips the class lock once a
                // registry exists. The second read inside the lock stops two threads that both saw
                // null from each creating and storing their own registry.
                var registry: EntryRegistry? = EntryRegistry.instance
                if (registry == null) {
                    synchronized(EntryRegistry::class.java) {
                        registry = EntryRegistry.instance
                        if (registry == null) {
                            val created = EntryRegistry()
                            // Entries gets an empty set before the registry is stored in instance,
                            // so no registry is stored without a set.
                            created.entries = HashSet()
                            EntryRegistry.instance = created
                            registry = created
                        }
                    }
                }
                // Registry is non-null on both paths here: it was either read from instance or
                // just created.
                return EntryPublisher(entries, registry)
            }
        }
    }

    /**
     * Builds a SurfaceTexture sized to the requested resolution, detaches it from the GL context
     * it was created in, and wraps it in a Surface. The surface is handed to the request together
     * with a release listener that is given both the surface and the texture, so the pair travel
     * together to whatever runs on release.
     */
    override fun onSurfaceRequested(request: SurfaceRequestHolder) {
        val texture = SurfaceTexture(0)
        // The buffer size is set before the Surface exists and is handed out, so a producer
        // drawing into it gets the requested dimensions from the start, for example 1280 by 720.
        texture.setDefaultBufferSize(request.resolution.width, request.resolution.height)
        texture.detachFromGLContext()
        val surface = Surface(texture)
        request.provideSurface(surface, ExecutorProvider.executor(), SurfaceReleaseListener(0, surface, texture))
    }

    /**
     * Type selects the channel whose reply is handled. Types 12, 14 and 20 to 26 are named in
     * their own branches; any other type is handled as WebView.onScrollChanged. A list reply with
     * more than one element carries an error as code, message and details. A list with zero or one
     * element is treated as success. A non-list reply means the channel could not be reached.
     * The outcome goes to the callback that was given as the source.
     */
    override fun reply(result: Any?) {
        // All ten branches have the same shape and differ only in the channel name placed in the
        // connection error message. That name is the only way a failure report shows which call it
        // came from.
        when (type) {
            12 -> {
                if (result is List<*>) {
                    // An error reply such as ["bad-arg", "no view", null] becomes
                    // BridgeError("bad-arg", "no view", null). Details may be null, but code and
                    // message are cast to non-null String.
                    if (result.size > 1) {
                        val code = result[0] as String
                        val message = result[1] as String
                        val details = result[2] as String?
                        callback?.invoke(Result.failure(BridgeError(code, message, details)))
                    } else {
                        // Success carries Unit and discards any element the list held, so both []
                        // and [null] complete the callback the same way.
                        callback?.invoke(Result.success(Unit))
                    }
                } else {
                    // Null or any non-list value lands here, reported as a connection failure with
                    // an empty details string rather than as a BridgeError.
                    callback?.invoke(Result.failure(ChannelErrors.connectionError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.DownloadListener.onDownloadStart'.",
                        ""
                    )))
                }
            }
            // Type 14 uses the same three-way rule as type 12, keyed to the JavaScript channel
            // message call.
            14 -> {
                if (result is List<*>) {
                    if (result.size > 1) {
                        val code = result[0] as String
                        val message = result[1] as String
                        val details = result[2] as String?
                        callback?.invoke(Result.failure(BridgeError(code, message, details)))
                    } else {
                        callback?.invoke(Result.success(Unit))
                    }
                } else {
                    callback?.invoke(Result.failure(ChannelErrors.connectionError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.JavaScriptChannel.postMessage'.",
                        ""
                    )))
                }
            }
            20 -> {
                if (result is List<*>) {
                    if (result.size > 1) {
                        val code = result[0] as String
                        val message = result[1] as String
                        val details = result[2] as String?
                        callback?.invoke(Result.failure(BridgeError(code, message, details)))
                    } else {
                        callback?.invoke(Result.success(Unit))
                    }
                } else {
                    callback?.invoke(Result.failure(ChannelErrors.connectionError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebChromeClient.onHideCustomView'.",
                        ""
                    )))
                }
            }
            // Types 20 to 26 cover the chrome client callbacks, one channel name each. The numbers
            // are matched exactly, so a type outside this list falls through to the scroll-changed
            // wording.
            21 -> {
                if (result is List<*>) {
                    if (result.size > 1) {
                        val code = result[0] as String
                        val message = result[1] as String
                        val details = result[2] as String?
                        callback?.invoke(Result.failure(BridgeError(code, message, details)))
                    } else {
                        callback?.invoke(Result.success(Unit))
                    }
                } else {
                    callback?.invoke(Result.failure(ChannelErrors.connectionError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebChromeClient.onProgressChanged'.",
                        ""
                    )))
                }
            }
            22 -> {
                if (result is List<*>) {
                    if (result.size > 1) {
                        val code = result[0] as String
                        val message = result[1] as String
                        val details = result[2] as String?
                        callback?.invoke(Result.failure(BridgeError(code, message, details)))
                    } else {
                        callback?.invoke(Result.success(Unit))
                    }
                } else {
                    callback?.invoke(Result.failure(ChannelErrors.connectionError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebChromeClient.onPermissionRequest'.",
                        ""
                    )))
                }
            }
            23 -> {
                if (result is List<*>) {
                    if (result.size > 1) {
                        val code = result[0] as String
                        val message = result[1] as String
                        val details = result[2] as String?
                        callback?.invoke(Result.failure(BridgeError(code, message, details)))
                    } else {
                        callback?.invoke(Result.success(Unit))
                    }
                } else {
                    callback?.invoke(Result.failure(ChannelErrors.connectionError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebChromeClient.onShowCustomView'.",
                        ""
                    )))
                }
            }
            24 -> {
                if (result is List<*>) {
                    if (result.size > 1) {
                        val code = result[0] as String
                        val message = result[1] as String
                        val details = result[2] as String?
                        callback?.invoke(Result.failure(BridgeError(code, message, details)))
                    } else {
                        callback?.invoke(Result.success(Unit))
                    }
                } else {
                    callback?.invoke(Result.failure(ChannelErrors.connectionError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebChromeClient.onConsoleMessage'.",
                        ""
                    )))
                }
            }
            25 -> {
                if (result is List<*>) {
                    if (result.size > 1) {
                        val code = result[0] as String
                        val message = result[1] as String
                        val details = result[2] as String?
                        callback?.invoke(Result.failure(BridgeError(code, message, details)))
                    } else {
                        callback?.invoke(Result.success(Unit))
                    }
                } else {
                    callback?.invoke(Result.failure(ChannelErrors.connectionError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebChromeClient.onGeolocationPermissionsShowPrompt'.",
                        ""
                    )))
                }
            }
            26 -> {
                if (result is List<*>) {
                    if (result.size > 1) {
                        val code = result[0] as String
                        val message = result[1] as String
                        val details = result[2] as String?
                        callback?.invoke(Result.failure(BridgeError(code, message, details)))
                    } else {
                        callback?.invoke(Result.success(Unit))
                    }
                } else {
                    callback?.invoke(Result.failure(ChannelErrors.connectionError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebChromeClient.onGeolocationPermissionsHidePrompt'.",
                        ""
                    )))
                }
            }
            else -> {
                // This branch catches every type not listed above, including types meant for the
                // other interfaces. For example, a type 3 instance whose reply is invoked reports
                // its failures under the onScrollChanged channel name.
                if (result is List<*>) {
                    if (result.size > 1) {
                        val code = result[0] as String
                        val message = result[1] as String
                        val details = result[2] as String?
                        callback?.invoke(Result.failure(BridgeError(code, message, details)))
                    } else {
                        callback?.invoke(Result.success(Unit))
                    }
                } else {
                    callback?.invoke(Result.failure(ChannelErrors.connectionError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebView.onScrollChanged'.",
                        ""
                    )))
                }
            }
        }
    }

    /**
     * This is the host side of a channel. Input is the decoded argument list, each type reads
     * platform objects from fixed positions and makes one call, and the reply carries either the
     * wrapped result or an error list. The argument casts run before each try, so a mismatched
     * argument list throws out of onMessage and no reply is sent.
     */
    override fun onMessage(input: Any?, reply: ChannelReply) {
        when (type) {
            9 -> {
                val message = (input as List<*>)[0] as Message
                val list: List<*> = try {
                    // SendToTarget dispatches the Message to its own target handler. Any exception
                    // this raises is caught below and returned as an error reply.
                    message.sendToTarget()
                    ResultLists.wrap(null)
                } catch (e: Throwable) {
                    // A BridgeError keeps its own code, message and details. Any other Throwable
                    // becomes class name, toString and a cause-plus-stack-trace string. For
                    // example, IllegalStateException("x") yields ["IllegalStateException",
                    // "java.lang.IllegalStateException: x", "Cause: null, Stacktrace: ..."].
                    if (e is BridgeError) {
                        ArrayUtils.toList(arrayOf<Any?>(e.code, e.errorMessage, e.details))
                    } else {
                        ArrayUtils.toList(arrayOf(e.javaClass.simpleName, e.toString(),
                            "Cause: ${e.cause}, Stacktrace: ${Log.getStackTraceString(e)}"))
                    }
                }
                reply.send(list)
            }
            10 -> {
                val certificate = (input as List<*>)[0] as Certificate
                val list: List<*> = try {
                    // The checked CertificateEncodingException is wrapped so that the outer catch
                    // reports it. The error list then names RuntimeException as the class, and the
                    // encoding exception shows up in the cause text.
                    val encoded: ByteArray = try {
                        certificate.encoded
                    } catch (e: CertificateEncodingException) {
                        throw RuntimeException(e)
                    }
                    ResultLists.wrap(encoded)
                } catch (e: Throwable) {
                    if (e is BridgeError) {
                        ArrayUtils.toList(arrayOf<Any?>(e.code, e.errorMessage, e.details))
                    } else {
                        ArrayUtils.toList(arrayOf(e.javaClass.simpleName, e.toString(),
                            "Cause: ${e.cause}, Stacktrace: ${Log.getStackTraceString(e)}"))
                    }
                }
                reply.send(list)
            }
            11 -> {
                // This local callback shadows the field. It is the platform's custom view callback
                // taken from the arguments and has nothing to do with the reply callback.
                val callback = (input as List<*>)[0] as WebChromeClient.CustomViewCallback
                val list: List<*> = try {
                    callback.onCustomViewHidden()
                    ResultLists.wrap(null)
                } catch (e: Throwable) {
                    if (e is BridgeError) {
                        ArrayUtils.toList(arrayOf<Any?>(e.code, e.errorMessage, e.details))
                    } else {
                        ArrayUtils.toList(arrayOf(e.javaClass.simpleName, e.toString(),
                            "Cause: ${e.cause}, Stacktrace: ${Log.getStackTraceString(e)}"))
                    }
                }
                reply.send(list)
            }
            13 -> {
                val args = input as List<*>
                // Arguments arrive in the same order the platform call takes them: callback,
                // origin, allow, retain. Allow grants or refuses the origin, and retain asks the
                // platform to remember that decision.
                val callback = args[0] as GeolocationPermissions.Callback
                val origin = args[1] as String
                val allow = args[2] as Boolean
                val retain = args[3] as Boolean
                val list: List<*> = try {
                    callback.invoke(origin, allow, retain)
                    ResultLists.wrap(null)
                } catch (e: Throwable) {
                    if (e is BridgeError) {
                        ArrayUtils.toList(arrayOf<Any?>(e.code, e.errorMessage, e.details))
                    } else {
                        ArrayUtils.toList(arrayOf(e.javaClass.simpleName, e.toString(),
                            "Cause: ${e.cause}, Stacktrace: ${Log.getStackTraceString(e)}"))
                    }
                }
                reply.send(list)
            }
            15 -> {
                val args = input as List<*>
                val request = args[0] as PermissionRequest
                @Suppress("UNCHECKED_CAST")
                val resources = args[1] as List<String>
                val list: List<*> = try {
                    request.grant(resources.toTypedArray())
                    ResultLists.wrap(null)
                } catch (e: Throwable) {
                    if (e is BridgeError) {
                        ArrayUtils.toList(arrayOf<Any?>(e.code, e.errorMessage, e.details))
                    } else {
                        ArrayUtils.toList(arrayOf(e.javaClass.simpleName, e.toString(),
                            "Cause: ${e.cause}, Stacktrace: ${Log.getStackTraceString(e)}"))
                    }
                }
                reply.send(list)
            }
            16 -> {
                val request = (input as List<*>)[0] as PermissionRequest
                val list: List<*> = try {
                    // Deny refuses every resource in the request, whereas type 15 grants only the
                    // listed resources.
                    request.deny()
                    ResultLists.wrap(null)
                } catch (e: Throwable) {
                    if (e is BridgeError) {
                        ArrayUtils.toList(arrayOf<Any?>(e.code, e.errorMessage, e.details))
                    } else {
                        ArrayUtils.toList(arrayOf(e.javaClass.simpleName, e.toString(),
                            "Cause: ${e.cause}, Stacktrace: ${Log.getStackTraceString(e)}"))
                    }
                }
                reply.send(list)
            }
            17 -> {
                val error = (input as List<*>)[0] as SslError
                val list: List<*> = try {
                    // Codes 0 to 5 map one to one. Any other value, including codes added by later
                    // platform levels, becomes UNKNOWN rather than failing.
                    // maps the platform's SslError codes onto the bridge enum
                    ResultLists.wrap(
                        when (error.primaryError) {
                            // Only the primary error is reported. An SslError carrying several
                            // problems is described by that one code alone, and the certificate
                            // and URL are not sent.
                            SslError.SSL_NOTYETVALID -> SslErrorType.NOT_YET_VALID
                            SslError.SSL_EXPIRED -> SslErrorType.EXPIRED
                            SslError.SSL_IDMISMATCH -> SslErrorType.ID_MISMATCH
                            SslError.SSL_UNTRUSTED -> SslErrorType.UNTRUSTED
                            SslError.SSL_DATE_INVALID -> SslErrorType.DATE_INVALID
                            SslError.SSL_INVALID -> SslErrorType.INVALID
                            else -> SslErrorType.UNKNOWN
                        }
                    )
                } catch (e: Throwable) {
                    if (e is BridgeError) {
                        ArrayUtils.toList(arrayOf<Any?>(e.code, e.errorMessage, e.details))
                    } else {
                        ArrayUtils.toList(arrayOf(e.javaClass.simpleName, e.toString(),
                            "Cause: ${e.cause}, Stacktrace: ${Log.getStackTraceString(e)}"))
                    }
                }
                reply.send(list)
            }
            18 -> {
                val handler = (input as List<*>)[0] as SslErrorHandler
                val list: List<*> = try {
                    // Types 18 and 19 are the two resolutions of the same handler. Type 18 cancels
                    // the load that hit the SSL error, and type 19 lets it proceed.
                    handler.cancel()
                    ResultLists.wrap(null)
                } catch (e: Throwable) {
                    if (e is BridgeError) {
                        ArrayUtils.toList(arrayOf<Any?>(e.code, e.errorMessage, e.details))
                    } else {
                        ArrayUtils.toList(arrayOf(e.javaClass.simpleName, e.toString(),
                            "Cause: ${e.cause}, Stacktrace: ${Log.getStackTraceString(e)}"))
                    }
                }
                reply.send(list)
            }
            19 -> {
                val handler = (input as List<*>)[0] as SslErrorHandler
                val list: List<*> = try {
                    handler.proceed()
                    ResultLists.wrap(null)
                } catch (e: Throwable) {
                    if (e is BridgeError) {
                        ArrayUtils.toList(arrayOf<Any?>(e.code, e.errorMessage, e.details))
                    } else {
                        ArrayUtils.toList(arrayOf(e.javaClass.simpleName, e.toString(),
                            "Cause: ${e.cause}, Stacktrace: ${Log.getStackTraceString(e)}"))
                    }
                }
                reply.send(list)
            }
            27 -> {
                val args = input as List<*>
                val settings = args[0] as WebSettings
                val enabled = args[1] as Boolean
                val list: List<*> = try {
                    // The feature check runs before the adapter is touched, so where the feature
                    // is missing the call never reaches SettingsCompat. The thrown exception is
                    // reported through the catch like any other failure.
                    if (!FeatureSupport.SETTINGS_TOGGLE.isSupported()) {
                        throw FeatureSupport.unsupportedOperation()
                    }
                    // The platform settings object is adapted per call and not kept. Enabled is
                    // passed straight through, so false turns the feature off.
                    SettingsCompat.adapt(settings).setFeatureEnabled(enabled)
                    ResultLists.wrap(null)
                } catch (e: Throwable) {
                    if (e is BridgeError) {
                        ArrayUtils.toList(arrayOf<Any?>(e.code, e.errorMessage, e.details))
                    } else {
                        ArrayUtils.toList(arrayOf(e.javaClass.simpleName, e.toString(),
                            "Cause: ${e.cause}, Stacktrace: ${Log.getStackTraceString(e)}"))
                    }
                }
                reply.send(list)
            }
            else -> {
                // Every type without its own branch lands here, including the reply types and 2, 3
                // and 5. Such an instance clears all web storage data when it receives a message.
                val storage = (input as List<*>)[0] as WebStorage
                val list: List<*> = try {
                    storage.deleteAllData()
                    ResultLists.wrap(null)
                } catch (e: Throwable) {
                    if (e is BridgeError) {
                        ArrayUtils.toList(arrayOf<Any?>(e.code, e.errorMessage, e.details))
                    } else {
                        ArrayUtils.toList(arrayOf(e.javaClass.simpleName, e.toString(),
                            "Cause: ${e.cause}, Stacktrace: ${Log.getStackTraceString(e)}"))
                    }
                }
                reply.send(list)
            }
        }
    }

    /**
     * Type is ignored here. The task result must be a ResultAction, otherwise a ClassCastException
     * is thrown into the task listener; its perform call runs on whatever thread delivers the
     * success.
     */
    override fun onSuccess(result: Any?) {
        (result as ResultAction).perform()
    }

    /**
     * Only type 2 inspects the task. Types 5 and everything else return fixed integers without
     * reading the task at all, even when it failed.
     */
    override fun then(task: Task<Any?>): Any? {
        when (type) {
            2 -> {
                if (task.isSuccessful) {
                    // A successful result is cast to Void?, which only null satisfies, so any
                    // other result value throws ClassCastException here.
                    return task.result as Void?
                }
                // Both call-failure kinds carry a status that ErrorMapper turns into a replacement
                // exception. Exceptions of any other kind pass through unchanged to the checks
                // below.
                var exception: Exception? = task.exception
                if (exception is CallFailedException) {
                    exception = ErrorMapper.fromStatus(exception.status)
                } else if (exception is CallFailedRuntimeException) {
                    exception = ErrorMapper.fromStatus(exception.status)
                }
                // An exception that is already a FirebaseFirestoreException, either mapped or
                // original, is rethrown as is so its code survives.
                if (exception is FirebaseFirestoreException) {
                    throw exception
                }
                // Anything else is wrapped with Code.UNKNOWN and the original kept as cause. The
                // double bang requires the failed task to hold an exception with a non-null
                // message; otherwise a NullPointerException is thrown in its place.
                throw FirebaseFirestoreException(exception!!.message!!,
                    FirebaseFirestoreException.Code.UNKNOWN, exception)
            }
            // Type 5 returns 403 whatever the task outcome, and the else branch returns -1 the
            // same way.
            5 -> return 403
            else -> return -1
        }
    }
}
