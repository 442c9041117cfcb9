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

    /** The token of the signed-in session, which the backend's user endpoints take; null when signed out. */
    fun getSessionToken(): String? = preferences.getString(KEY_TOKEN, null)

    /** Stores the session that a sign-in gave: the user is signed in from now on. */
    fun saveSession(token: String) {
        preferences.edit().putString(KEY_TOKEN, token).apply()
    }

    private companion object {
        const val KEY_TOKEN = "session_token"
    }
}
