package components

/**
 * Creates a component's instance from what the container holds.
 */
interface InstanceFactory {
    fun create(container: DependencyContainer): Any?
}
