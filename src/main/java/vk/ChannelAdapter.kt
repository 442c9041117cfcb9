package vk

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.maoritelevision.newsapp.R
import tv.accedo.one.core.databinding.BindingContext
import tv.accedo.one.core.model.config.Schedule
import tv.accedo.one.core.model.content.ContentItem
import utils.ViewUtils

/**
 * The program guide's channel selector: the channels' titles between two spacers, which let the
 * first and the last channel scroll to the middle. A click on a channel marks it and calls the
 * [listener].
 */
class ChannelAdapter(
    @Suppress("UNUSED_PARAMETER") properties: Schedule.Properties,
    @Suppress("UNUSED_PARAMETER") bindingContext: BindingContext,
    private val listener: Listener,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface Listener {
        /** The channel at [position] in the channel list (spacers not counted) was chosen; [view] shows it. */
        fun onChannelClicked(view: View, position: Int)
    }

    private var channels: List<ContentItem> = emptyList()
    /**
     * An adapter position, spacer included; NO_POSITION means no channel is marked.
     */
    private var selectedPosition = RecyclerView.NO_POSITION
    private var recyclerView: RecyclerView? = null

    /** The adapter position of the first channel: the leading spacer comes before it. */
    fun getStartOffset(): Int = 1

    fun setChannels(channels: List<ContentItem>) {
        // Copied so that later changes to the caller's list cannot shift positions between binds.
        this.channels = channels.toList()
        notifyDataSetChanged()
    }

    /** Marks the channel at adapter [position]. */
    fun setSelectedPosition(position: Int) {
        selectedPosition = position
        // Rebinds every row, so the previous mark is cleared as well.
        notifyDataSetChanged()
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
    }

    /**
     * One spacer at each end: 3 channels make 5 rows, with the channels at positions 1 to 3.
     */
    override fun getItemCount(): Int = channels.size + 2

    /**
     * Position 0 and position channels.size + 1 are the spacers.
     */
    override fun getItemViewType(position: Int): Int = if (position == 0 || position > channels.size) SPACER else CHANNEL

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // A spacer is a plain View; onBindViewHolder tells it from a channel's TextView by that.
        val view = if (viewType == SPACER) View(parent.context).apply { layoutParams = RecyclerView.LayoutParams(0, 1) }
        else LayoutInflater.from(parent.context).inflate(R.layout.programlist_channel, parent, false)
        return object : RecyclerView.ViewHolder(view) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val view = holder.itemView
        if (view !is TextView) {
            // As wide as the room beside a channel in the middle of the list, less the gutter.
            val resources = view.resources
            // Before layout the width is 0 and the spacer clamps to 0; a 1000 px list, 200 px
            // channel and 16 px gutter give 800 / 2 - 16 = 384.
            val width = (recyclerView?.layoutManager?.width ?: 0) - resources.getDimensionPixelSize(R.dimen.schedule_channel_width)
            view.layoutParams.width = maxOf(0, width / 2 - resources.getDimensionPixelSize(R.dimen.schedule_channel_gutter))
            return
        }
        val channel = channels[position - getStartOffset()]
        view.text = channel.title
        view.contentDescription = channel.title
        view.isSelected = position == selectedPosition
        view.setBackgroundColor(if (view.isSelected) ViewUtils.getColor(view, R.color.tabMenuHighlightBackground) else Color.TRANSPARENT)
        view.setOnClickListener {
            // Read at click time, because the position at bind time can be stale after changes.
            val clicked = holder.bindingAdapterPosition
            setSelectedPosition(clicked)
            listener.onChannelClicked(it, clicked - getStartOffset())
        }
    }

    private companion object {
        const val SPACER = 0
        const val CHANNEL = 1
    }
}
