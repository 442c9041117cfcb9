/*
 * Shows More items as text rows with at most one marked selected: selectItem sets the mark and
 * finishItem clears it only when the item is no longer selected and is the marked one. Each change
 * redraws every row.
 */
package tv.accedo.one.app.more

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import bindings.GlobalBindingContext
import com.maoritelevision.newsapp.R
import ok.MoreItemsController
import tv.accedo.one.core.model.config.MoreItem

/** The rows of a More list: each item's translated title, the item as the row's tag; a click calls [onClick]. */
internal class MoreItemsAdapter(private val onClick: (MoreItem) -> Unit) :
    RecyclerView.Adapter<MoreItemsAdapter.Row>(), MoreItemsController {

    var items: List<MoreItem> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    private var selected: MoreItem? = null

    override fun selectItem(item: MoreItem) {
        selected = item
        notifyDataSetChanged()
    }

    /**
     * A finish for a different item, or one with selected true, leaves the mark unchanged.
     */
    override fun finishItem(item: MoreItem, selected: Boolean) {
        if (!selected && this.selected == item) {
            this.selected = null
            notifyDataSetChanged()
        }
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Row =
        Row(LayoutInflater.from(parent.context).inflate(R.layout.more_item, parent, false) as TextView)

    override fun onBindViewHolder(holder: Row, position: Int) {
        val item = items[position]
        holder.title.apply {
            text = GlobalBindingContext.translate(item.title)
            tag = item
            // Items are compared by equality, so an equal item from a replaced list stays marked.
            isSelected = item == selected
            setOnClickListener { onClick(item) }
        }
    }

    class Row(val title: TextView) : RecyclerView.ViewHolder(title)
}
