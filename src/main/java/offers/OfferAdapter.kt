/*
 * Shows a list of purchase offers in a RecyclerView, binding each offer's title and price into an
 * inflated row. The caller sets the list with submitList and registers click and focus callbacks,
 * which receive the row's adapter position and its view. A listener set after binding still
 * reaches rows already bound, because each row looks the listener up when the event fires.
 */
package offers

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.maoritelevision.newsapp.R
import tv.accedo.one.core.plugins.interfaces.IapPlugin

/** The plans of [recyclerView], each with its title and price; focus and clicks go to the listeners given. */
class OfferAdapter(private val recyclerView: RecyclerView) : RecyclerView.Adapter<OfferAdapter.Holder>() {
    private var offers: List<IapPlugin.OneSkuDetails> = emptyList()
    private var focusChangeListener: ((Int, View, Boolean) -> Unit)? = null
    private var itemClickListener: ((Int, View) -> Unit)? = null

    @Suppress("NotifyDataSetChanged")
    fun submitList(list: List<IapPlugin.OneSkuDetails>) {
        // The list is copied, so later changes to the caller's list do not reach the adapter until
        // it is submitted again.
        offers = list.toList()
        // Every row is rebound after each submit, since no diff between the old and new offers is
        // made.
        notifyDataSetChanged()
    }

    fun setFocusChangeListener(listener: (Int, View, Boolean) -> Unit) {
        focusChangeListener = listener
    }

    fun setItemClickListener(listener: (Int, View) -> Unit) {
        itemClickListener = listener
    }

    override fun getItemCount(): Int = offers.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(recyclerView.context).inflate(R.layout.offer_item, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val offer = offers[position]
        holder.title.text = offer.title
        holder.price.text = offer.price
        // bindingAdapterPosition is read when the event fires rather than at bind time, so a moved
        // row reports its current place; it is NO_POSITION while the row is being removed.
        holder.itemView.setOnClickListener { itemClickListener?.invoke(holder.bindingAdapterPosition, it) }
        holder.itemView.setOnFocusChangeListener { view, hasFocus -> focusChangeListener?.invoke(holder.bindingAdapterPosition, view, hasFocus) }
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.offer_title)!!
        val price: TextView = view.findViewById(R.id.offer_price)!!
    }
}
