package components

/**
 * Names the type of instance asked from a container; two keys of one class are equal.
 */
data class DependencyKey<T>(val type: Class<T>) {
    companion object {
        fun <T> of(type: Class<T>): DependencyKey<T> = DependencyKey(type)
    }
}
