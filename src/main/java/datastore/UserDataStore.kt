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

    private companion object {
        const val KEY_TOKEN = "session_token"
    }
}
