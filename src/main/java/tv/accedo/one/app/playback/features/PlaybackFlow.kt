package tv.accedo.one.app.playback.features

import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import ml.PluginFactory
import tk.PlayerViewModel
import tv.accedo.one.core.player.AudioFocusManager

/** The playback's audio focus: the player holds it while it plays, for the life of the fragment's view. */
class PlaybackFlow(fragment: Fragment, @Suppress("UNUSED_PARAMETER") viewModel: PlayerViewModel, player: PluginFactory.Player) {
    init {
        // The AudioFocusManager is removed when the fragment's view is destroyed, so each new view
        // adds its own and none is left behind.
        val audioFocus = AudioFocusManager(player.videoPlayer)
        player.videoPlayer.addListener(audioFocus)
        fragment.viewLifecycleOwner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) player.videoPlayer.removeListener(audioFocus)
        })
    }
}
