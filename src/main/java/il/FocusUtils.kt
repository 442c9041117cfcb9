package il

import android.view.FocusFinder
import android.view.View

/**
 * Focus search here spans the whole view tree, not a single pane.
 */
object FocusUtils {
    /** The root of [view]'s tree, where [finder] may find a next focus in a neighbouring pane. */
    fun findFocusRoot(finder: FocusFinder, view: View): View? = view.rootView
}
