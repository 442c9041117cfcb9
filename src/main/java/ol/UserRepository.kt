package ol

import kl.Result
import kotlinx.serialization.json.JsonObject
import network.Backend
import tv.accedo.one.core.model.content.CompactResponse
import tv.accedo.one.core.model.content.Paged

/** The signed-in user's session, entitlements and profile. */
class UserRepository(private val backend: Backend) {
    suspend fun loadSession(): Result<JsonObject> = backend.get("user/session", JsonObject.serializer())

    suspend fun loadEntitlements(): Result<JsonObject> = backend.get("user/entitlements", JsonObject.serializer())

    suspend fun fetchCompact(): Result<CompactResponse> = backend.get("user/compact", CompactResponse.serializer())

    /** The user's favourite items. */
    suspend fun getFavorites(): Result<Paged> = backend.get("user/favorites", Paged.serializer())

    /** The items that the user has watched, latest first. */
    suspend fun getWatchHistory(): Result<Paged> = backend.get("user/watchHistory", Paged.serializer())
}
