package datastore

import android.content.Context
import android.content.SharedPreferences
import bindings.GlobalBindingContext
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import network.Backend
import tv.accedo.one.core.datastore.AuthState

/**
 * The signed-in user's stored state.
 */
class UserDataStore(context: Context) {
    private val preferences = context.getSharedPreferences("one_user", Context.MODE_PRIVATE)

    /**
     * Publishes the stored plan at construction, so templates can read user.subscription before
     * any saveUserData.
     */
    init {
        publish(userData())
    }

    /** LOGGED_IN once a session token is stored. */
    fun getAuthState(): AuthState =
        if (preferences.getString(KEY_TOKEN, null) != null) AuthState.LOGGED_IN else AuthState.LOGGED_OUT

    /** The auth state, then each change of it. */
    fun getAuthStateFlow(): Flow<AuthState> = callbackFlow {
        // Any key change fires this, including user data or language. distinctUntilChanged below
        // drops the repeats, so collectors see only real sign-in and sign-out changes.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> trySend(getAuthState()) }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        // Sent after registering, so a change between reading and registering is not missed.
        send(getAuthState())
        // Unregisters when collection stops. Without it the listener would stay registered after
        // the collector is gone.
        awaitClose { preferences.unregisterOnSharedPreferenceChangeListener(listener) }
    }.distinctUntilChanged()

    /** The language that the user chose, or null for the app's. */
    val language: String? get() = preferences.getString(KEY_LANGUAGE, null)

    /** The id of the profile in use, or null when none is chosen. */
    fun currentProfile(): String? = preferences.getString(KEY_PROFILE, null)

    /** The token of the signed-in session, which the backend's user endpoints take; null when signed out. */
    fun getSessionToken(): String? = preferences.getString(KEY_TOKEN, null)

    /** Stores the session that a sign-in gave, and its user's id: the user is signed in from now on. */
    fun saveSession(token: String, userId: String) {
        // One apply writes both keys together. The token alone is what makes getAuthState
        // LOGGED_IN.
        preferences.edit().putString(KEY_TOKEN, token).putString(KEY_USER_ID, userId).apply()
    }

    /** The signed-in user. */
    fun getUser(): User = User(preferences.getString(KEY_USER_ID, null).orEmpty())

    /** The signed-in user's data as last loaded; a user that is not subscribed and has no entitlements before any. */
    fun userData(): UserData =
        preferences.getString(KEY_USER_DATA, null)?.let { Backend.json.decodeFromString(UserData.serializer(), it) } ?: UserData()

    /**
     * Persists first, then publishes, so a template that reads user.subscription agrees with
     * userData().
     */
    fun saveUserData(userData: UserData) {
        // Encoded with Backend.json, the same instance that userData() decodes with.
        preferences.edit().putString(KEY_USER_DATA, Backend.json.encodeToString(UserData.serializer(), userData)).apply()
        publish(userData)
    }

    /** The user's plans, the current one first. */
    fun getSubscriptions(): List<UserData.Subscription> = userData().entitlements.subscriptions

    /** Templates read the current plan as `user.subscription` (its sku, name, isAcknowledged). */
    private fun publish(userData: UserData) =
        GlobalBindingContext.put("user", mapOf("subscription" to userData.entitlements.subscriptions.firstOrNull()))

    /**
     * id is empty when no user id is stored.
     */
    class User(private val id: String) {
        fun getId(): String = id
    }

    /**
     * Renaming a key drops what is stored under the old one.
     */
    private companion object {
        const val KEY_USER_DATA = "user_data"
        const val KEY_TOKEN = "session_token"
        const val KEY_USER_ID = "user_id"
        const val KEY_PROFILE = "profile_id"
        const val KEY_LANGUAGE = "language"
    }
}
