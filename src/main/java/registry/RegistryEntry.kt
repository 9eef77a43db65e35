package registry

/**
 * An entry that a container holds for the publisher.
 */
interface RegistryEntry
