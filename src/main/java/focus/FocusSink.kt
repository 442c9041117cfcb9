package focus

import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup

/**
 * An invisible view that holds the focus where there is nothing else to focus. It has an id of
 * its own, so focus can point at it; a temporary one removes itself once the focus leaves.
 */
class FocusSink(context: Context) : View(context) {

    var isTemporary = false

    init {
        // A new id for each instance, so next-focus ids can target this sink.
        id = generateViewId()
        isFocusable = true
    }

    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        // Posted, so the view is not removed from its parent during its own focus-change callback.
        if (!gainFocus && isTemporary) post { (parent as? ViewGroup)?.removeView(this) }
    }
}
