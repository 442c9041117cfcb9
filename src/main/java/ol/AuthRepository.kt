package ol

import datastore.UserDataStore
import kl.Result
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import network.Backend
import tv.accedo.one.core.model.components.complex.FormResponse
import tv.accedo.one.core.model.components.complex.SecondScreenCode

/**
 * Session tokens: refreshes the anonymous or signed-in token with the backend. The sign-in and
 * registration forms: a session that they give is stored, so the user is signed in.
 */
class AuthRepository(private val backend: Backend, private val userDataStore: UserDataStore, private val userRepository: UserRepository) {
    /**
     * Posts an empty JSON object; the answer is kept as raw JSON.
     */
    suspend fun refreshToken(): Result<JsonObject> = backend.post("auth/refresh", "{}", JsonObject.serializer())

    /** The sign-in form, as the backend describes it. */
    suspend fun loginForm(): Result<FormResponse> = backend.get("auth/login", FormResponse.serializer())

    /** Signs in with the form's values (by input key). */
    suspend fun login(inputs: Map<String, JsonPrimitive>): Result<FormResponse> = submit("auth/login", inputs)

    /**
     * The registration form, as the backend describes it.
     */
    suspend fun registrationForm(): Result<FormResponse> = backend.get("auth/register", FormResponse.serializer())

    /** Registers a user with the form's values (by input key), who is then signed in. */
    suspend fun register(inputs: Map<String, JsonPrimitive>): Result<FormResponse> = submit("auth/register", inputs)

    /** A new code for signing in on another device. */
    suspend fun secondScreenCode(): Result<SecondScreenCode> = backend.post("auth/device/code", "{}", SecondScreenCode.serializer())

    /** Whether [code] was confirmed on another device: type "success" (signed in), "pending" or "expired". */
    suspend fun secondScreenLogin(code: String): Result<FormResponse> = submit("auth/device/token", mapOf("code" to JsonPrimitive(code)))

    /**
     * The inputs go as one JSON object keyed by input key, such as {"code":"1234"}.
     */
    private suspend fun submit(path: String, inputs: Map<String, JsonPrimitive>): Result<FormResponse> =
        backend.post(path, JsonObject(inputs).toString(), FormResponse.serializer()).also { result ->
            if (result is Result.Success) result.value.session?.let {
                // Only a success that carries a session signs the user in; any other answer leaves
                // the stored session as it is.
                userDataStore.saveSession(it.token, it.userId)
                // The new session's user: their subscription and entitlements.
                userRepository.refreshUser()
            }
        }
}
