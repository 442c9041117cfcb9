@file:JvmName("ViewExtensions")

package ui

import android.view.View

/** Fades the view in from transparent, after [startDelay], over [duration] milliseconds. */
@JvmOverloads
fun View.fadeIn(duration: Long = 300L, startDelay: Long = 0L) {
    // Set before showing, so the view never flashes at full opacity.
    alpha = 0f
    visibility = View.VISIBLE
    animate().alpha(1f).setStartDelay(startDelay).setDuration(duration)
}
