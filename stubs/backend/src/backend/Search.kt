/*
 * The backend stand-in's search (`/search?q=<text>`): the items of items.json whose title or
 * description holds the text in any case, as a feed page whose `info` is the search's own path.
 */
package backend

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import java.net.URLEncoder

internal fun search(items: JsonArray, text: String): String {
    val found = items.filter { item ->
        listOf("title", "description").any { ((item as? JsonObject)?.get(it) as? JsonPrimitive)?.contentOrNull?.contains(text, ignoreCase = true) == true }
    }
    val info = "/search?q=" + URLEncoder.encode(text, "UTF-8")
    return JsonObject(mapOf("info" to JsonPrimitive(info), "data" to JsonArray(found))).toString()
}
