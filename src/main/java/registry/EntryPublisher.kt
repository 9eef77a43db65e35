package registry

/**
 * Publishes the container's entries to the shared registry.
 */
class EntryPublisher(val entries: Set<RegistryEntry>, val registry: EntryRegistry?)
