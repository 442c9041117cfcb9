package tv.accedo.one.app.customview

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

/** A frame that keeps the focus among its own views: a move that would leave it stays where it is. */
class FocusLockFrameLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    override fun focusSearch(focused: View?, direction: Int): View? =
        super.focusSearch(focused, direction)?.takeIf { isInside(it) } ?: focused

    private fun isInside(view: View): Boolean =
        generateSequence(view.parent) { it.parent }.any { it === this }
}
