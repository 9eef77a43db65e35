package components

/**
 * The component container, handed in by its host: it gives every instance registered under a key.
 */
interface DependencyContainer {
    fun <T> setOf(key: DependencyKey<T>): Set<T>
}
