package errors

import com.google.firebase.firestore.FirebaseFirestoreException
import io.grpc.Status

/**
 * Maps call failures onto Firestore exceptions.
 */
object ErrorMapper {
    /**
     * The exception of the same code name, with the status description (or the code's name) as
     * message and the status cause as cause.
     */
    fun fromStatus(status: Status): Exception {
        val name = status.code.name
        return FirebaseFirestoreException(status.description ?: name,
            FirebaseFirestoreException.Code.valueOf(name), status.cause)
    }
}
