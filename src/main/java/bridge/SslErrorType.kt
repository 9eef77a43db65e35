package bridge

/**
 * The SSL error kinds that the channel knows.
 */
enum class SslErrorType {
    NOT_YET_VALID, EXPIRED, ID_MISMATCH, UNTRUSTED, DATE_INVALID, INVALID, UNKNOWN
}
