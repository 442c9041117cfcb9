package el

import android.content.Context
import android.content.SharedPreferences
import network.Backend
import tv.accedo.one.core.model.config.S3Config

/**
 * The app's stored preferences: the accepted terms version, the last config, and the flags that
 * screens keep in the shared preferences.
 */
class PreferencesDataStore(context: Context) {
    private val preferences: SharedPreferences = context.getSharedPreferences("one_preferences", Context.MODE_PRIVATE)

    /**
     * The same file that the methods here use, so keys written through it share one namespace with
     * them.
     */
    fun sharedPreferences(): SharedPreferences = preferences

    /** The terms and conditions version that the user agreed to, or null before any agreement. */
    fun acceptedTermsVersion(): String? = preferences.getString(KEY_TERMS_VERSION, null)

    /**
     * apply writes to disk asynchronously. Reads in this process see the new version at once.
     */
    fun acceptVersion(version: String) {
        preferences.edit().putString(KEY_TERMS_VERSION, version).apply()
    }

    /**
     * Stored as Backend.json text, so reading it back needs the same serializer.
     */
    fun saveS3Config(config: S3Config) {
        preferences.edit().putString(KEY_CONFIG, Backend.json.encodeToString(S3Config.serializer(), config)).apply()
    }

    /**
     * Returns default when key is not stored.
     */
    fun getBoolean(key: String, default: Boolean): Boolean = preferences.getBoolean(key, default)

    /**
     * Renaming a key drops the value stored under the old one.
     */
    private companion object {
        const val KEY_TERMS_VERSION = "accepted_terms_version"
        const val KEY_CONFIG = "s3_config"
    }
}
