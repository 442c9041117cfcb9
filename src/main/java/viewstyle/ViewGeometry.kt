package viewstyle

import android.graphics.Rect
import android.view.View

object ViewGeometry {
    /** Where [view] is in its parent, moved by its translation. */
    fun boundsOf(view: View): Rect = Rect().also(view::getHitRect)
}
