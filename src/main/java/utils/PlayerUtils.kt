package utils

import android.view.KeyEvent
import tv.accedo.one.core.model.content.PlaybackDescriptor
import tv.accedo.one.core.model.content.VideoStream

/** The first stream that matches a type of [types] (stream or container types), in their order. */
fun PlaybackDescriptor.PlaybackInfo.findStream(types: List<Any>): VideoStream? =
    types.firstNotNullOfOrNull { type -> streams.firstOrNull { it.streamType == type || it.containerType == type } }

/**
 * True for null as well as for an empty collection.
 */
fun isNullOrEmpty(list: Collection<*>?): Boolean = list.isNullOrEmpty()

/** A key that seeks: left, right, rewind or fast forward. */
fun isSeekKey(event: KeyEvent): Boolean = event.keyCode in listOf(
    KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_MEDIA_REWIND,
    KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, KeyEvent.KEYCODE_BUTTON_L2, KeyEvent.KEYCODE_BUTTON_R2,
)
