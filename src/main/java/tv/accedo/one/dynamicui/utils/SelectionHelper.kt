/*
 * The snapped child is looked up only when scrolling goes idle; it becomes selectedPosition only
 * if its adapter position is new, and the listener from setListener hears of it. Each call to
 * setRecyclerView adds another scroll listener.
 */
package tv.accedo.one.dynamicui.utils

import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView
import selection.PositionListener

/** Selects the item of a list that scrolling stops with in the middle, and tells the listener of each change. */
class SelectionHelper {
    private val snapHelper = LinearSnapHelper()
    private var listener: PositionListener? = null

    var selectedPosition = 0
        private set

    fun setRecyclerView(recyclerView: RecyclerView) {
        snapHelper.attachToRecyclerView(recyclerView)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState != RecyclerView.SCROLL_STATE_IDLE) return
                val position = snapHelper.findSnapView(recyclerView.layoutManager)?.let(recyclerView::getChildAdapterPosition) ?: return
                // NO_POSITION is skipped for a view that has left the adapter. Because
                // selectedPosition starts at 0, stopping on the first item before any other was
                // selected reports no change.
                if (position != RecyclerView.NO_POSITION && position != selectedPosition) {
                    selectedPosition = position
                    listener?.onPositionChanged(position)
                }
            }
        })
    }

    fun setListener(listener: PositionListener) {
        this.listener = listener
    }
}
