/*
 * Covers the player with the theme's pause-screen image while a ready player is paused, and
 * removes it when play resumes. If the theme has no image URL, the instance never registers as a
 * listener and does nothing. The listener is removed when the view's lifecycle is destroyed.
 */
package tv.accedo.one.app.playback.features

import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.ImageView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import bindings.GlobalBindingContext
import com.google.android.exoplayer2.Player
import ml.PluginFactory
import tk.PlayerViewModel
import tv.accedo.one.core.imageloader.ResourceLoader
import tv.accedo.one.core.plugins.interfaces.VideoPlayer

/** Pause-screen ads: while playback is paused, the config theme's `pauseScreenAdImage` shows over the player. */
class PauseScreenAds(
    viewLifecycleOwner: LifecycleOwner,
    @Suppress("UNUSED_PARAMETER") viewModel: PlayerViewModel,
    player: PluginFactory.Player,
    private val container: ViewGroup,
) : VideoPlayer.Listener {
    private val imageUrl = GlobalBindingContext.valueAt("theme.pauseScreenAdImage") as? String
    private var adView: ImageView? = null

    init {
        if (imageUrl != null) {
            player.videoPlayer.addListener(this)
            viewLifecycleOwner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_DESTROY) player.videoPlayer.removeListener(this)
            })
        }
    }

    override fun onPlayerStateChanged(playWhenReady: Boolean, state: Int) {
        // Other states, such as buffering or ended, leave the ad as it is.
        if (state != Player.STATE_READY) return
        // The null check means repeated paused callbacks add only one image view.
        if (!playWhenReady && adView == null) {
            adView = ImageView(container.context).also {
                container.addView(it, ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                // The listener is added only when imageUrl is non-null, so it holds a value here.
                with(ResourceLoader) { it.loadImage(imageUrl!!) }
            }
        } else if (playWhenReady) {
            container.removeView(adView)
            // Clearing the field lets the next pause add a new view.
            adView = null
        }
    }
}
