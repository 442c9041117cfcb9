/*
 * Stand-in for the app's backend (config, dictionary, menu, pages, content, images, user and
 * beacons), which can't be had here. It answers each request from the JSON files and images in
 * its data folder: a path names a file (`/config` → config.json, `/dictionary/en` →
 * dictionary/en.json), an entry of a collection (`/items/42` → the object with id "42" in
 * items.json) or an image (`/images/x.png`). Sign-in and the user endpoints' sessions: AuthStub.
 * In-app purchase (catalog, purchase validation): Purchases.kt.
 */
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList

class BackendStub(private val dataDir: File, port: Int = PORT) {
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    private val auth = AuthStub(dataDir)
    private val devices = DeviceLoginStub(dataDir, auth)

    /** The bodies posted to the stub, newest last. */
    val posted = CopyOnWriteArrayList<Pair<String, String>>()

    init {
        server.createContext("/") { exchange ->
            exchange.use {
                try {
                    handle(it)
                } catch (e: Exception) {
                    respond(it, 500, """{"error":"${e.message}"}""")
                }
            }
        }
    }

    fun start(): BackendStub = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trim('/')
        when (exchange.requestMethod) {
            "HEAD" -> respond(exchange, 200, null)
            "POST" -> {
                val body = exchange.requestBody.readBytes().decodeToString()
                posted += path to body
                devices.post(path, body)?.let { (status, answer) -> return respond(exchange, status, answer) }
                if (path == "user/purchases") return validatePurchase(dataDir, auth.userId(exchange), body).let { (status, answer) -> respond(exchange, status, answer) }
                val (status, answer) = auth.post(path, body) ?: (200 to """{"received":true}""")
                respond(exchange, status, answer)
            }
            // The user endpoints answer a signed-in session only.
            else -> if (path.startsWith("user/") && auth.userId(exchange) == null) respond(exchange, 401, """{"message":"Sign in first."}""")
            else get(exchange, path, query(exchange.requestURI.rawQuery))
        }
    }

    private fun get(exchange: HttpExchange, path: String, query: Map<String, String>) {
        if (path.startsWith("images/")) {
            val image = File(dataDir, path)
            return if (image.isFile) respondBytes(exchange, 200, image.readBytes(), "image/png") else respond(exchange, 404, NOT_FOUND)
        }
        if (path == "initial") return initial(exchange)
        if (path == "iap/catalog") return respond(exchange, 200, catalog(dataDir, query["key"], query["entitlements"]))
        // The signed-in user's subscription and entitlements, from entitlements.json by user id.
        if (path == "user/entitlements") return respond(exchange, 200, Json.parseToJsonElement(File(dataDir, "entitlements.json").readText()).jsonObject[auth.userId(exchange)]?.toString() ?: "{}")
        devices.get(path)?.let { (status, answer) -> return respond(exchange, status, answer) }
        devices.qrImage(path)?.let { return respondBytes(exchange, 200, it, "image/png") }
        if (path == "search") return respond(exchange, 200, search(Json.parseToJsonElement(File(dataDir, "items.json").readText()).jsonArray, query["q"].orEmpty()))
        if (path.startsWith("schedule/")) return schedule(dataDir, path.substringAfter('/'), query["day"]?.toIntOrNull() ?: 0)
            ?.let { respond(exchange, 200, it.toString()) } ?: respond(exchange, 404, NOT_FOUND)
        if (path in USER_LISTS) return respond(exchange, 200, userAssets(dataDir, path, auth.userId(exchange)!!))
        PlaybackStub.answer(path, posted)?.let { (type, body) -> return respondBytes(exchange, 200, body, type) }
        // A file answers as it is; with a query, the path is a collection to filter (below).
        if (query.isEmpty()) File(dataDir, "$path.json").takeIf { it.isFile }?.let { return respond(exchange, 200, it.readText()) }

        // A collection: /<name> lists it (filtered by ?q= or ?ids=), /<name>/<id> is one entry.
        val collection = path.substringBefore('/')
        val file = File(dataDir, "$collection.json").takeIf { it.isFile } ?: return respond(exchange, 404, NOT_FOUND)
        val entries = Json.parseToJsonElement(file.readText()).jsonArray
        val id = path.substringAfter('/', "")
        if (id.isNotEmpty()) {
            val entry = entries.firstOrNull { it.field("id") == id } ?: return respond(exchange, 404, NOT_FOUND)
            return respond(exchange, 200, entry.toString())
        }
        val ids = query["ids"]?.split(',')
        val q = query["q"]?.lowercase()
        val found = entries.filter { entry ->
            (ids == null || entry.field("id") in ids) && (q == null || entry.field("title")?.lowercase()?.contains(q) == true)
        }
        respond(exchange, 200, JsonArray(found).toString())
    }

    /** The start-up check: 451 when initial.json's country is not among the config's allowed ones. */
    private fun initial(exchange: HttpExchange) {
        val initial = Json.parseToJsonElement(File(dataDir, "initial.json").readText()).jsonObject
        val allowed = initial["allowedCountries"]?.jsonArray?.map { it.jsonPrimitive.content }
        val country = initial.field("country")
        respond(exchange, if (allowed == null || country in allowed) 200 else 451, initial.toString())
    }

    private fun JsonElement.field(name: String): String? = ((this as? JsonObject)?.get(name) as? JsonPrimitive)?.contentOrNull

    private fun query(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    private fun respond(exchange: HttpExchange, status: Int, body: String?) {
        if (body == null) return exchange.sendResponseHeaders(status, -1)
        respondBytes(exchange, status, body.toByteArray(), "application/json")
    }

    private fun respondBytes(exchange: HttpExchange, status: Int, body: ByteArray, type: String) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.write(body)
    }

    companion object {
        /** The port of the app's `backend_url` setting. */
        const val PORT = 8765
        private const val NOT_FOUND = """{"error":"not found"}"""

        /** The stand-in's own data folder. */
        val DEFAULT_DATA = File("stubs/backend/data")

        @JvmStatic
        fun main(args: Array<String>) {
            BackendStub(File(args.getOrElse(0) { DEFAULT_DATA.path })).start()
            println("backend stand-in on http://127.0.0.1:$PORT/")
        }
    }
}
