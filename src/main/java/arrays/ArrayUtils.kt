package arrays

/**
 * Array helpers for channel replies.
 */
object ArrayUtils {
    /**
     * The array's elements, in order, as a List.
     */
    fun toList(array: Array<out Any?>): List<Any?> = array.toList()
}
