package network

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import kotlin.coroutines.resumeWithException

/**
 * Enqueues the call and suspends until its response arrives; cancelling the coroutine cancels the
 * call, and closes a response that arrives too late to be used.
 */
@OptIn(ExperimentalCoroutinesApi::class)
suspend fun Call.await(): Response = suspendCancellableCoroutine { continuation ->
    continuation.invokeOnCancellation { cancel() }
    // The callback runs on OkHttp's thread; the continuation resumes the coroutine on its own
    // dispatcher.
    enqueue(object : Callback {
        // If the coroutine was cancelled first, the response is closed instead of delivered, so
        // its connection is released.
        override fun onResponse(call: Call, response: Response) = continuation.resume(response) { response.close() }

        override fun onFailure(call: Call, e: IOException) {
            // A failure after cancellation is dropped, since the coroutine has already ended as
            // cancelled.
            if (!continuation.isCancelled) continuation.resumeWithException(e)
        }
    })
}
