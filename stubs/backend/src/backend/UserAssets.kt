/*
 * The backend stand-in's favourites and watch history (`/user/favorites`, `/user/watchHistory`):
 * the items of items.json that user/<list>.json names for the signed-in user, in its order, as a
 * feed page whose `info` is the list's own path.
 */
package backend

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.File

internal val USER_LISTS = setOf("user/favorites", "user/watchHistory")

internal fun userAssets(dataDir: File, path: String, userId: String): String {
    val ids = (Json.parseToJsonElement(File(dataDir, "$path.json").readText()).jsonObject[userId] as? JsonArray)?.map { it.jsonPrimitive.content }.orEmpty()
    val items = Json.parseToJsonElement(File(dataDir, "items.json").readText()).jsonArray.associateBy { it.jsonObject["id"]?.jsonPrimitive?.content }
    return JsonObject(mapOf("info" to JsonPrimitive("/$path"), "data" to JsonArray(ids.mapNotNull { items[it] }))).toString()
}
