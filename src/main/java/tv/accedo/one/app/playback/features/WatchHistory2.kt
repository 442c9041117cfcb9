package tv.accedo.one.app.playback.features

import androidx.lifecycle.LifecycleOwner
import ol.ConfigRepository
import tk.PlayerViewModel
import tv.accedo.one.app.playback.PlaybackProgress

/** Watch history: while the feature is on, the position reached is saved at each progress tick. */
class WatchHistory2(
    private val configRepository: ConfigRepository,
    private val viewLifecycleOwner: LifecycleOwner,
    private val viewModel: PlayerViewModel,
    private val onProgress: PlaybackProgress,
) {
    private var recording = false

    fun record() {
        // The recording flag keeps a second call from adding another observer, which would save
        // each position twice.
        if (recording || configRepository.config.features.watchHistory.none { it.enabled }) return
        recording = true
        // Saving stops when viewLifecycleOwner is destroyed, because PlaybackProgress drops the
        // listener then.
        onProgress.observe(viewLifecycleOwner) { position -> viewModel.saveProgress(position) }
    }
}
