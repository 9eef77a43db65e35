// Stand-in for firebase-firestore's exception, which no registry here serves: only the members
// that the handler and ErrorMapper use.
package com.google.firebase.firestore

/**
 * A Firestore failure with its [code].
 */
class FirebaseFirestoreException(message: String, val code: Code, cause: Throwable?) :
    Exception(message, cause) {

    /**
     * The failure codes, named as gRPC's status codes.
     */
    enum class Code {
        OK, CANCELLED, UNKNOWN, INVALID_ARGUMENT, DEADLINE_EXCEEDED, NOT_FOUND, ALREADY_EXISTS,
        PERMISSION_DENIED, RESOURCE_EXHAUSTED, FAILED_PRECONDITION, ABORTED, OUT_OF_RANGE,
        UNIMPLEMENTED, INTERNAL, UNAVAILABLE, DATA_LOSS, UNAUTHENTICATED
    }
}
