package registry

/**
 * The registry shared by every publisher; [instance] is null until the first one is published.
 */
class EntryRegistry {
    lateinit var entries: MutableSet<RegistryEntry>

    companion object {
        @Volatile
        var instance: EntryRegistry? = null
    }
}
