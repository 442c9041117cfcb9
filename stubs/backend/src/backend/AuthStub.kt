/*
 * Stand-in for the sign-in service, which can't be had here. The forms are data
 * (auth/login.json, auth/register.json, served as they are); a POST of a form's values to
 * /auth/login checks them against the users of auth/users.json, one to /auth/register adds a
 * user there. Empty required values and wrong ones are answered with the form's field errors
 * (422), success with a session token, which the user endpoints (/user/...) take.
 */
package backend

import com.sun.net.httpserver.HttpExchange
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class AuthStub(private val dataDir: File) {
    /** Session token → user id. */
    private val sessions = ConcurrentHashMap<String, String>()

    /** The user whose session token the request carries (`Authorization: Bearer <token>`), or null. */
    fun userId(exchange: HttpExchange): String? =
        exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { sessions[it] }

    /** The status and body that answer a POST of [body] to [path]; null when [path] is not a form's. */
    @Synchronized
    fun post(path: String, body: String): Pair<Int, String>? {
        if (path != "auth/login" && path != "auth/register") return null
        val values = Json.parseToJsonElement(body.ifBlank { "{}" }).jsonObject.mapValues { it.value.jsonPrimitive.content }
        val form = read("$path.json").jsonObject["display"]!!.jsonObject["inputs"]!!.jsonArray.map { it.jsonObject }
        val empty = form.filter { it["required"]?.jsonPrimitive?.booleanOrNull == true }.map { it.text("key") }.filter { values[it].isNullOrBlank() }
        if (empty.isNotEmpty()) return invalid(empty.associateWith { "This field is required." })

        val users = read(USERS).jsonArray.map { it.jsonObject }
        val user = users.firstOrNull { it.text("email").equals(values["email"], ignoreCase = true) }
        if (path == "auth/login") {
            return if (user != null && user.text("password") == values["password"]) session(user.text("id"))
            else invalid(mapOf("password" to "The email or password is wrong."))
        }
        if (user != null) return invalid(mapOf("email" to "This email is already registered."))
        val id = "u${users.size + 1}"
        File(dataDir, USERS).writeText(JsonArray(users + JsonObject(values.mapValues { JsonPrimitive(it.value) } + ("id" to JsonPrimitive(id)))).toString())
        return session(id)
    }

    private fun session(userId: String): Pair<Int, String> {
        val token = UUID.randomUUID().toString()
        sessions[token] = userId
        return 200 to """{"metadata":{"type":"success"},"session":{"token":"$token","userId":"$userId"}}"""
    }

    private fun invalid(errors: Map<String, String>): Pair<Int, String> {
        val validation = errors.map { (key, message) -> JsonObject(mapOf("key" to JsonPrimitive(key), "message" to JsonPrimitive(message))) }
        return 422 to JsonObject(mapOf("message" to JsonPrimitive("Check the fields in red."), "error" to JsonObject(mapOf("validation" to JsonArray(validation))))).toString()
    }

    private fun read(path: String) = Json.parseToJsonElement(File(dataDir, path).readText())

    private fun JsonObject.text(name: String): String = this[name]?.jsonPrimitive?.content.orEmpty()

    private companion object {
        const val USERS = "auth/users.json"
    }
}
