package tv.accedo.one.app.playback.features

import android.view.Gravity
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import el.PreferencesDataStore
import ol.ConfigRepository
import tk.PlayerViewModel
import tv.accedo.one.app.playback.PlaybackProgress
import tv.accedo.one.core.model.config.playbackFeature
import tv.accedo.one.core.model.content.ContentItem

/**
 * Up next: at the end of an item with several next items, they are listed over the player and
 * the one chosen plays.
 */
class UpNext(
    configRepository: ConfigRepository,
    @Suppress("UNUSED_PARAMETER") preferencesDataStore: PreferencesDataStore,
    private val viewModel: PlayerViewModel,
    private val parent: FrameLayout,
    @Suppress("UNUSED_PARAMETER") onProgress: PlaybackProgress,
) {
    /**
     * Read once when built, so a later config change does not turn the feature on or off.
     */
    private val enabled = configRepository.config.features.playbackFeature("upNext") != null
    private var items: List<ContentItem> = emptyList()
    private var list: LinearLayout? = null
    private var onPlayNext: ((ContentItem, Boolean) -> Unit)? = null

    fun setOnPlayNext(callback: (item: ContentItem, fromUser: Boolean) -> Unit) {
        onPlayNext = callback
    }

    fun isEnabled(): Boolean = enabled

    /** Takes the next items. */
    fun takeNextItems() {
        // Kept until the next takeNextItems(). An empty or missing list makes showList() do
        // nothing.
        items = viewModel.playNextData.value.orEmpty()
    }

    /** At the end: lists the next items, the first one focused. */
    fun showList() {
        if (items.isEmpty()) return
        list = LinearLayout(parent.context).apply {
            orientation = LinearLayout.VERTICAL
            items.forEach { item ->
                addView(TextView(context).apply {
                    text = item.title
                    isFocusable = true
                    setOnClickListener { play(item) }
                })
            }
        }
        parent.addView(list, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.BOTTOM or Gravity.END))
        // Focuses the first entry so the D-pad can move through the list at once.
        list?.getChildAt(0)?.requestFocus()
    }

    /** The list is showing and needs the focus. */
    fun isListShowing(): Boolean = list != null

    /** An entry of the list has the focus. */
    fun isListFocused(): Boolean = list?.hasFocus() == true

    /**
     * Only drops the focus. The list stays shown until an entry is played.
     */
    fun clearFocus() {
        list?.findFocus()?.clearFocus()
    }

    private fun play(item: ContentItem) {
        // The list is removed before the callback, so the next item starts without it on screen.
        parent.removeView(list)
        list = null
        onPlayNext?.invoke(item, true)
    }
}
