package tv.accedo.one.app.playback.features

import androidx.lifecycle.LifecycleOwner
import ol.ConfigRepository
import tk.PlayerViewModel
import tv.accedo.one.app.playback.PlaybackProgress
import tv.accedo.one.core.model.config.playbackFeature

/** Watch next: while the feature is on, an item that starts playing goes on the user's watch-next list. */
class WatchNext(
    private val configRepository: ConfigRepository,
    @Suppress("UNUSED_PARAMETER") viewLifecycleOwner: LifecycleOwner,
    private val viewModel: PlayerViewModel,
    @Suppress("UNUSED_PARAMETER") onProgress: PlaybackProgress,
) {
    fun launch() {
        // Each call adds the current item again. Only the presence of the feature is checked, none
        // of its settings.
        if (configRepository.config.features.playbackFeature("watchNext") != null) viewModel.addToWatchNext()
    }
}
