package oj

import tv.accedo.one.core.model.config.OneDictionary

/**
 * The app's current dictionary: the one the config repository loaded last.
 */
object Strings : Dictionary {
    /**
     * Volatile, so a dictionary set on one thread is seen by readers on any other.
     */
    @Volatile
    var current: OneDictionary = OneDictionary(locale = "en")

    override val dictionary: Map<String, Any> get() = current.dictionary
    override val rootKey: String get() = current.rootKey
}
