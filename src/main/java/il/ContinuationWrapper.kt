package il

import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellableContinuation

/**
 * Resumes [continuation] at most once: a second result, or one that comes after the coroutine
 * was cancelled, is dropped, so a callback that fires twice or late does no harm.
 */
class ContinuationWrapper<T>(private val continuation: CancellableContinuation<T>) : Continuation<T> {

    /**
     * Set once, by the first result that is passed on.
     */
    private val resumed = AtomicBoolean(false)

    override val context: CoroutineContext get() = continuation.context

    override fun resumeWith(result: Result<T>) {
        // isActive is checked first, so a result after cancellation is dropped without using up
        // the flag.
        if (continuation.isActive && resumed.compareAndSet(false, true)) {
            continuation.resumeWith(result)
        }
    }
}
