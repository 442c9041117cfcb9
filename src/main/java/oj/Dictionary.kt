package oj

/**
 * A translations dictionary: [dictionary] holds the namespaces, and lookups start under [rootKey].
 */
interface Dictionary {
    /**
     * Namespaces by name; a lookup starts in the one under [rootKey].
     */
    val dictionary: Map<String, Any>
    val rootKey: String
}
