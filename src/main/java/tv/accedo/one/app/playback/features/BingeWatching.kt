package tv.accedo.one.app.playback.features

import android.view.Gravity
import android.view.KeyEvent
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.TextView
import bindings.GlobalBindingContext
import el.PreferencesDataStore
import ol.ConfigRepository
import tk.PlayerViewModel
import tv.accedo.one.app.playback.PlaybackProgress
import tv.accedo.one.core.model.config.playbackFeature
import tv.accedo.one.core.model.content.ContentItem

/**
 * Binge watching: at the end of an item with one next item, a prompt names it and plays it after
 * the feature's `countdown` (s), or at once when chosen.
 */
class BingeWatching(
    configRepository: ConfigRepository,
    private val preferencesDataStore: PreferencesDataStore,
    private val viewModel: PlayerViewModel,
    private val parent: FrameLayout,
    @Suppress("UNUSED_PARAMETER") onProgress: PlaybackProgress,
) {
    /**
     * The feature is read once at construction, so a later config change does not turn it on or
     * off.
     */
    private val feature = configRepository.config.features.playbackFeature("bingeWatching")
    private var next: ContentItem? = null
    private var prompt: TextView? = null
    private var onPlayNext: ((ContentItem, Boolean) -> Unit)? = null
    /**
     * A single Runnable, so that removeCallbacks in play() cancels the same countdown that
     * showPrompt() posted.
     */
    private val playNext = Runnable { play(false) }

    fun setOnPlayNext(callback: (item: ContentItem, fromUser: Boolean) -> Unit) {
        onPlayNext = callback
    }

    /** On: the config's feature and the user's `autoplay` setting. */
    fun isEnabled(): Boolean = feature != null && preferencesDataStore.getBoolean(KEY_AUTOPLAY, true)

    /** The prompt is showing and takes the keys. */
    fun isPromptShowing(): Boolean = prompt != null

    /** Takes the one next item. */
    fun takeNextItem() {
        // Null when there are no next items or several. In that case showPrompt() shows nothing.
        next = viewModel.playNextData.value?.singleOrNull()
    }

    /** At the end: shows the prompt and starts the countdown. */
    fun showPrompt() {
        val item = next ?: return
        prompt = TextView(parent.context).apply {
            text = GlobalBindingContext.translate("player.bingeWatching.next", "Next") + ": " + item.title
            setOnClickListener { play(true) }
        }
        parent.addView(prompt, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.BOTTOM or Gravity.END))
        // A missing or non-numeric countdown falls back to 5 s. A value of "8" gives 8000 ms.
        val countdown = feature?.configuration?.get("countdown")?.toString()?.toLongOrNull() ?: 5
        parent.postDelayed(playNext, countdown * 1000)
    }

    /** Enter on the prompt plays the next item at once. */
    fun onKeyEvent(event: KeyEvent) {
        // Acts on key up only. A held key repeats its down events but sends one up.
        if (prompt != null && event.action == KeyEvent.ACTION_UP &&
            (event.keyCode == KeyEvent.KEYCODE_ENTER || event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
        ) {
            play(true)
        }
    }

    private fun play(fromUser: Boolean) {
        // Clearing next first makes play() run once, so the countdown, a click and Enter cannot
        // play the item twice.
        val item = next ?: return
        next = null
        parent.removeCallbacks(playNext)
        parent.removeView(prompt)
        prompt = null
        onPlayNext?.invoke(item, fromUser)
    }

    companion object {
        const val KEY_AUTOPLAY = "autoplay"
    }
}
