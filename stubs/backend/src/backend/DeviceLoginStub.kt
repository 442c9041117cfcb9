/*
 * Stand-in for the sign-in on another device and with a TV provider (part of the backend
 * stand-in), which can't be had here. Another device: POST /auth/device/code gives a code, with
 * the address of auth/device.json and the QR image (zxing) of that address with the code
 * (/auth/device/qr/<code>.png), that expires after the file's `expiresIn` seconds; a
 * POST of the code and a user's email and password to /activate confirms it, as the website
 * would; POST /auth/device/token with the code answers "pending", "expired", or once confirmed
 * the user's session. TV provider: POST /auth/tve/login starts a sign-in on the provider's page
 * /auth/tve/provider/<id>, where a POST of a user's email and password confirms it, as the
 * provider would; GET /auth/tve/check/<id> answers the redirect to that page until then, and the
 * session after. Credentials and sessions are AuthStub's.
 */
package backend

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO

class DeviceLoginStub(private val dataDir: File, private val auth: AuthStub) {
    /** A code or TV-provider sign-in: its session once confirmed. */
    private class Pending(val expires: Long) {
        @Volatile
        var session: String? = null
    }

    private val codes = ConcurrentHashMap<String, Pending>()
    private val tve = ConcurrentHashMap<String, Pending>()

    /** The PNG QR image of each code, by its path. */
    private val qrImages = ConcurrentHashMap<String, ByteArray>()

    /** The status and body that answer a POST of [body] to [path]; null when [path] is not one of these. */
    fun post(path: String, body: String): Pair<Int, String>? = when {
        path == "auth/device/code" -> newCode()
        path == "auth/device/token" -> token(field(body, "code"))
        path == "activate" -> confirm(codes[field(body, "code")], body)
        path == "auth/tve/login" -> UUID.randomUUID().toString().let { id ->
            tve[id] = Pending(Long.MAX_VALUE)
            200 to redirect(id)
        }
        path.startsWith(PROVIDER) -> confirm(tve[path.removePrefix(PROVIDER)], body)
        else -> null
    }

    /** The answer of a GET of [path]: the TV-provider check; null for other paths. */
    fun get(path: String): Pair<Int, String>? {
        if (!path.startsWith(CHECK)) return null
        val id = path.removePrefix(CHECK)
        val pending = tve[id] ?: return 404 to NOT_VALID
        return 200 to (pending.session?.let { """{"requestId":"$id","_meta":{"type":"success","session":$it}}""" } ?: redirect(id))
    }

    private fun newCode(): Pair<Int, String> {
        val device = Json.parseToJsonElement(File(dataDir, "auth/device.json").readText()).jsonObject
        val code = UUID.randomUUID().toString().filter { it.isLetterOrDigit() }.take(6).uppercase()
        codes[code] = Pending(System.currentTimeMillis() + device["expiresIn"]!!.jsonPrimitive.long * 1000)
        qrImages["$QR$code.png"] = qrCode("${device["url"]!!.jsonPrimitive.content}?code=$code")
        val qrCodeUrl = "http://127.0.0.1:${BackendStub.PORT}/$QR$code.png"
        return 200 to """{"codeEntry":{"code":"$code"},"secondScreen":{"url":${device["url"]},"qrCodeUrl":"$qrCodeUrl"}}"""
    }

    /** The QR image at [path], or null. */
    fun qrImage(path: String): ByteArray? = qrImages[path]

    /** The QR code of [text] as a PNG image. */
    private fun qrCode(text: String): ByteArray {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE)
        val image = BufferedImage(matrix.width, matrix.height, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until matrix.width) for (y in 0 until matrix.height) image.setRGB(x, y, if (matrix[x, y]) 0 else 0xFFFFFF)
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    private fun token(code: String?): Pair<Int, String> {
        val pending = codes[code] ?: return 404 to NOT_VALID
        val session = pending.session
        return 200 to when {
            session != null -> """{"metadata":{"type":"success"},"session":$session}"""
            pending.expires <= System.currentTimeMillis() -> """{"metadata":{"type":"expired"}}"""
            else -> """{"metadata":{"type":"pending"}}"""
        }
    }

    /** Confirms [pending] for the user whose email and password [body] holds: AuthStub's sign-in gives the session. */
    private fun confirm(pending: Pending?, body: String): Pair<Int, String> {
        if (pending == null || pending.expires <= System.currentTimeMillis()) return 404 to NOT_VALID
        val (status, answer) = auth.post("auth/login", body)!!
        if (status == 200) pending.session = Json.parseToJsonElement(answer).jsonObject["session"].toString()
        return status to answer
    }

    private fun redirect(id: String) =
        """{"requestId":"$id","_meta":{"type":"redirect","targetUrl":"http://127.0.0.1:${BackendStub.PORT}/$PROVIDER$id"}}"""

    private fun field(body: String, name: String): String? =
        Json.parseToJsonElement(body.ifBlank { "{}" }).jsonObject[name]?.jsonPrimitive?.content

    private companion object {
        const val PROVIDER = "auth/tve/provider/"
        const val CHECK = "auth/tve/check/"
        const val QR = "auth/device/qr/"
        const val QR_SIZE = 240
        const val NOT_VALID = """{"message":"This code is not valid."}"""
    }
}
