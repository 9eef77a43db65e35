/*
 * Checks WebViewPigeonHandler's non-channel roles by calling its callback methods directly: then()
 * on finished tasks, onSuccess, create on a container, onSurfaceRequested and apply. Failures are
 * checked through the type and fields of the exception that comes out. The publisher test resets
 * shared registry state first.
 */
package webview.pigeon

import android.util.Size
import android.view.Surface
import com.google.android.gms.tasks.Tasks
import com.google.firebase.firestore.FirebaseFirestoreException
import common.SurfaceRequestHolder
import components.DependencyKey
import events.EventRecord
import io.grpc.Status
import io.grpc.StatusException
import io.grpc.StatusRuntimeException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import registry.EntryPublisher
import registry.EntryRegistry
import registry.RegistryEntry
import remote.ResultAction
import java.util.concurrent.Executor
import java.util.function.Consumer

@RunWith(RobolectricTestRunner::class)
class HostCallbackTest {

    /**
     * Calls then() straight on a failed task, which throws the mapped exception instead of
     * returning, and hands that exception back for checks.
     */
    private fun failedWith(exception: Exception): FirebaseFirestoreException {
        try {
            WebViewPigeonHandler(2).then(Tasks.forException<Any?>(exception))
        } catch (e: FirebaseFirestoreException) {
            return e
        }
        fail("no exception thrown")
        // fail() always throws, but the compiler cannot tell, so this throw gives the function its
        // non-null return path.
        throw AssertionError()
    }

    @Test
    fun successfulTaskPassesThroughAndFailuresAreMapped() {
        assertNull(WebViewPigeonHandler(2).then(Tasks.forResult<Any?>(null)))

        val checked = failedWith(StatusException(Status.NOT_FOUND.withDescription("no doc")))
        assertEquals(FirebaseFirestoreException.Code.NOT_FOUND, checked.code)
        assertEquals("no doc", checked.message)

        // Status.ABORTED has no description, so the message falls back to the code name "ABORTED".
        val unchecked = failedWith(StatusRuntimeException(Status.ABORTED))
        assertEquals(FirebaseFirestoreException.Code.ABORTED, unchecked.code)
        assertEquals("ABORTED", unchecked.message)

        val firestore = FirebaseFirestoreException("m", FirebaseFirestoreException.Code.INTERNAL, null)
        // An exception that is already a FirebaseFirestoreException is rethrown as the same
        // instance.
        assertSame(firestore, failedWith(firestore))

        val other = IllegalStateException("boom")
        // Any other exception is wrapped with code UNKNOWN; the wrapper keeps the original message
        // and holds the original as its cause.
        val wrapped = failedWith(other)
        assertEquals(FirebaseFirestoreException.Code.UNKNOWN, wrapped.code)
        assertEquals("boom", wrapped.message)
        assertSame(other, wrapped.cause)
    }

    @Test
    fun otherTypesReturnFixedValues() {
        // Types 5 and 6 ignore the task's value and give these fixed numbers.
        assertEquals(403, WebViewPigeonHandler(5).then(Tasks.forResult<Any?>(null)))
        assertEquals(-1, WebViewPigeonHandler(6).then(Tasks.forResult<Any?>(null)))
    }

    @Test
    fun successPerformsTheResultAction() {
        var performed = false
        WebViewPigeonHandler(0).onSuccess(ResultAction { performed = true })
        assertTrue(performed)
    }

    @Test
    fun publisherGetsTheContainersEntriesAndOneSharedRegistry() {
        // EntryRegistry.instance is static and outlives a test, so it is cleared to make the first
        // create call start a fresh, empty registry.
        EntryRegistry.instance = null
        val entries = setOf(object : RegistryEntry {}, object : RegistryEntry {})
        val container = HostExample.MapContainer(mapOf(DependencyKey.of(RegistryEntry::class.java) to entries))
        val first = WebViewPigeonHandler(0).create(container) as EntryPublisher
        assertEquals(entries, first.entries)
        assertTrue(first.registry!!.entries.isEmpty())
        // A publisher made by another type still gets the same registry instance.
        val second = WebViewPigeonHandler(1).create(container) as EntryPublisher
        assertSame(first.registry, second.registry)
    }

    @Test
    fun installationsTypeGivesAnInstallationId() {
        val id = WebViewPigeonHandler(3).create(HostExample.MapContainer(emptyMap()))
        assertTrue(id is String && id.isNotEmpty())
    }

    @Test
    fun requestedSurfaceIsSizedAndReleasedByItsListener() {
        var provided: Surface? = null
        var release: Runnable? = null
        WebViewPigeonHandler(0).onSurfaceRequested(object : SurfaceRequestHolder {
            override val resolution = Size(1280, 720)
            override fun provideSurface(surface: Surface, executor: Executor, listener: Consumer<Any?>) {
                provided = surface
                // The release is put off in a Runnable so the surface can be checked valid before
                // the listener runs and invalid after it.
                release = Runnable { executor.execute { listener.accept(null) } }
            }
        })
        assertTrue(provided!!.isValid)
        release!!.run()
        assertFalse(provided.isValid)
    }

    @Test
    fun eventRecordIsEncodedAsJson() {
        val bytes = WebViewPigeonHandler(0).apply(EventRecord("open", mapOf("id" to 7, "tag" to "é")))
        // The é stays a literal character in the UTF-8 output and is not escaped.
        assertEquals("{\"name\":\"open\",\"fields\":{\"id\":7,\"tag\":\"é\"}}",
            String(bytes as ByteArray, Charsets.UTF_8))
    }

    @Test(expected = ClassCastException::class)
    fun inputThatIsNoEventRecordFailsItsCast() {
        // A String is not an EventRecord, so the cast inside apply throws.
        WebViewPigeonHandler(0).apply("open")
    }
}
