package common

/**
 * Builds the results that channel replies are turned into.
 */
object Results {
    fun failure(error: Throwable): Result<Any?> = Result.failure(error)
}
