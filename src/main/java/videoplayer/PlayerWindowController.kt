/*
 * onUserInteraction shows the system bars and re-posts a single main-thread Runnable that hides
 * them after hideTimeout, so each interaction pushes the hide further out. setHidden switches the
 * bars at once and leaves any pending hide in place.
 */
package videoplayer

import android.os.Handler
import android.os.Looper
import android.view.Window
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * The player's full-screen window: the system bars show on interaction and hide again after
 * the controls' hide timeout.
 */
class PlayerWindowController(window: Window) {
    private val insets = WindowCompat.getInsetsController(window, window.decorView).apply {
        // While the bars are hidden, a swipe shows them only for a while, over the content.
        systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }
    private val handler = Handler(Looper.getMainLooper())
    private val hide = Runnable { setHidden(true) }
    private var hideTimeout = 3000L

    /**
     * The new timeout applies from the next interaction; a hide already posted keeps its old
     * delay.
     */
    fun setHideTimeout(timeout: Long) {
        hideTimeout = timeout
    }

    fun onUserInteraction() {
        setHidden(false)
        handler.removeCallbacks(hide)
        handler.postDelayed(hide, hideTimeout)
    }

    fun setHidden(hidden: Boolean) {
        if (hidden) insets.hide(WindowInsetsCompat.Type.systemBars()) else insets.show(WindowInsetsCompat.Type.systemBars())
    }
}
