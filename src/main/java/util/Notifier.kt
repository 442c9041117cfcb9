package util

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** Tells whoever listens of a change that an object announces: the object and its new value. */
object Notifier {
    /**
     * Events published with no listener are lost; once 16 wait for a slow listener, tryEmit fails
     * and the event is dropped.
     */
    private val flow = MutableSharedFlow<Pair<Any, Any?>>(extraBufferCapacity = 16)

    val events: SharedFlow<Pair<Any, Any?>> = flow.asSharedFlow()

    fun publish(source: Any, value: Any?) {
        flow.tryEmit(source to value)
    }
}
