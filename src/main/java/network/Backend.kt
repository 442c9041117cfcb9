/*
 * Sends GET and POST requests through one OkHttp client and turns each reply into a Result. A
 * success holds the body decoded with the caller's serializer; an error holds a NetworkErrorCodes
 * value and the exception behind it. Every path goes through url(), suspends in await(), and
 * decodes with the companion's shared Json.
 */
package network

import kl.Result
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import tv.accedo.one.core.network.NetworkErrorCodes
import java.io.IOException
import java.io.InterruptedIOException

/**
 * The app's backend: requests paths under [baseUrl] and maps failures to [NetworkErrorCodes].
 */
class Backend(val baseUrl: String, val client: OkHttpClient) {

    suspend fun <T> get(path: String, serializer: KSerializer<T>): Result<T> =
        call(Request.Builder().url(url(path)).build(), serializer)

    /**
     * The body text is sent unchanged under the JSON media type, so callers build the JSON
     * themselves.
     */
    suspend fun <T> post(path: String, body: String, serializer: KSerializer<T>): Result<T> =
        call(Request.Builder().url(url(path)).post(body.toRequestBody(JSON_TYPE)).build(), serializer)

    /** An absolute URL is taken as it is; anything else is a path under [baseUrl]. */
    fun url(path: String): String =
        if (path.startsWith("http://") || path.startsWith("https://")) path else baseUrl.trimEnd('/') + "/" + path.trimStart('/')

    /**
     * Failures of the caught types come back as a Result.Error rather than as thrown exceptions;
     * coroutine cancellation is not one of those types, so it still propagates.
     */
    private suspend fun <T> call(request: Request, serializer: KSerializer<T>): Result<T> {
        return try {
            // use closes the response once its body has been read, on every path through the
            // block.
            client.newCall(request).await().use { response ->
                val body = response.body?.string().orEmpty()
                when {
                    // An empty success body is decoded as {}, so a serializer whose fields all
                    // have defaults still yields a value for a reply with no content.
                    response.isSuccessful -> Result.Success(json.decodeFromString(serializer, body.ifEmpty { "{}" }))
                    else -> Result.Error(
                        errorCode(response.code),
                        runCatching { ApiException(json.decodeFromString(ApiException.ErrorBody.serializer(), body)) }.getOrNull()
                            ?: IOException("HTTP ${response.code} for ${request.url}"),
                    )
                }
            }
        } catch (e: InterruptedIOException) {
            // InterruptedIOException extends IOException, so it must be caught first, or timeouts
            // would be reported as NO_CONNECTION.
            Result.Error(NetworkErrorCodes.TIMEOUT, e)
        } catch (e: IOException) {
            Result.Error(NetworkErrorCodes.NO_CONNECTION, e)
        } catch (e: SerializationException) {
            // A body that does not fit the caller's serializer ends up here.
            Result.Error(NetworkErrorCodes.OTHER, e)
        } catch (e: IllegalArgumentException) {
            Result.Error(NetworkErrorCodes.OTHER, e)
        }
    }

    companion object {
        private val JSON_TYPE = "application/json".toMediaType()

        /** How the app reads the backend's JSON: unknown keys are skipped, nulls take the defaults. */
        val json = Json {
            ignoreUnknownKeys = true
            // An unknown enum value also takes the property's default, so a new value from the
            // backend does not fail the whole response.
            coerceInputValues = true
            // Missing nullable fields decode as null, and null properties are left out when
            // encoding.
            explicitNulls = false
        }

        /**
         * Maps an HTTP status to an app error code: for example, 503 falls in 500..599 and gives
         * SERVER_ERROR, while 400 or 429 give OTHER.
         */
        fun errorCode(httpStatus: Int): NetworkErrorCodes = when (httpStatus) {
            401, 403 -> NetworkErrorCodes.AUTHENTICATION_REQUIRED
            404 -> NetworkErrorCodes.NOT_FOUND
            // 451, the status for content unavailable for legal reasons, is treated as a regional
            // block.
            451 -> NetworkErrorCodes.GEO_BLOCKED
            in 500..599 -> NetworkErrorCodes.SERVER_ERROR
            else -> NetworkErrorCodes.OTHER
        }
    }
}
