package ol

import kl.Result
import kotlinx.serialization.json.JsonObject
import network.Backend

/** Session tokens: refreshes the anonymous or signed-in token with the backend. */
class AuthRepository(private val backend: Backend) {
    suspend fun refreshToken(): Result<JsonObject> = backend.post("auth/refresh", "{}", JsonObject.serializer())
}
