package results

/**
 * Success replies of a channel.
 */
object ResultLists {
    /**
     * The one-element list holding [value].
     */
    fun wrap(value: Any?): List<Any?> = listOf(value)
}
