package tv.accedo.one.app.playback.features

import android.content.Context
import android.view.KeyEvent
import android.widget.Toast
import util.isDebuggable

/** Shows each key pressed on the player, in debuggable builds. */
class KeyEventVisualiser(private val context: Context) {
    fun show(event: KeyEvent) {
        // Down events only, so each press shows one toast rather than two.
        if (event.action == KeyEvent.ACTION_DOWN && context.isDebuggable()) {
            Toast.makeText(context, KeyEvent.keyCodeToString(event.keyCode), Toast.LENGTH_SHORT).show()
        }
    }
}
