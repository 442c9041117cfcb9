package datastore

import android.content.Context
import tv.accedo.one.core.datastore.AuthState

/**
 * The signed-in user's stored state.
 */
class UserDataStore(context: Context) {
    private val preferences = context.getSharedPreferences("one_user", Context.MODE_PRIVATE)

    /** LOGGED_IN once a session token is stored. */
    fun getAuthState(): AuthState =
        if (preferences.getString(KEY_TOKEN, null) != null) AuthState.LOGGED_IN else AuthState.LOGGED_OUT

    /** The language that the user chose, or null for the app's. */
    val language: String? get() = preferences.getString(KEY_LANGUAGE, null)

    /** The id of the profile in use, or null when none is chosen. */
    fun currentProfile(): String? = preferences.getString(KEY_PROFILE, null)

    private companion object {
        const val KEY_TOKEN = "session_token"
        const val KEY_PROFILE = "profile_id"
        const val KEY_LANGUAGE = "language"
    }
}
