package tv.accedo.one.dynamicui.utils

import android.view.View
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView

/** Keeps the item in the middle of a list in place after a fling, and scrolls a chosen item there. */
class ScrollHelper : LinearSnapHelper() {
    private var recyclerView: RecyclerView? = null

    override fun attachToRecyclerView(recyclerView: RecyclerView?) {
        super.attachToRecyclerView(recyclerView)
        // Kept so the scroll methods can reach the list; after a null detach they do nothing.
        this.recyclerView = recyclerView
    }

    /** Scrolls smoothly until [view], an item of the list, is in the middle. */
    fun scrollToView(view: View) {
        distanceToMiddle(view)?.let { recyclerView?.smoothScrollBy(it[0], it[1]) }
    }

    /** Shows the item at adapter [position] in the middle of the list, once the list is laid out. */
    fun scrollToPosition(position: Int) {
        val list = recyclerView ?: return
        list.scrollToPosition(position)
        // The view at position exists only once the jump has been laid out, so centring waits for
        // the posted task; scrollBy then jumps rather than animates.
        list.post {
            list.layoutManager?.findViewByPosition(position)?.let(::distanceToMiddle)?.let { list.scrollBy(it[0], it[1]) }
        }
    }

    /**
     * Null until a list with a layout manager is attached; the array holds the x and y distances.
     */
    private fun distanceToMiddle(view: View): IntArray? =
        recyclerView?.layoutManager?.let { calculateDistanceToFinalSnap(it, view) }
}
