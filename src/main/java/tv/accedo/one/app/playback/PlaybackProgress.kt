/*
 * Runs one repeating main-thread tick that all observers share. The first observe call schedules
 * it. Each tick reports the position only while playing, but it always schedules the next tick, so
 * the loop keeps running at the interval while paused. When the last observer's owner is
 * destroyed, the pending tick is removed.
 */
package tv.accedo.one.app.playback

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import ml.PluginFactory

/**
 * Ticks every [onEachIntervalUpdateDelayInMillis] while the player plays, handing the position (ms)
 * to the features that observe it, each until its owner is destroyed.
 */
class PlaybackProgress(
    private val player: PluginFactory.Player,
    private val onEachIntervalUpdateDelayInMillis: Long = 1_000L,
) {
    private val handler = Handler(Looper.getMainLooper())
    private val listeners = mutableListOf<(Long) -> Unit>()
    private val tick: Runnable = object : Runnable {
        override fun run() {
            if (player.videoPlayer.isPlaying) {
                val position = player.videoPlayer.currentPosition.toLong()
                // Iterates over a copy, so the listener list can change during the calls without
                // breaking the loop.
                listeners.toList().forEach { it(position) }
            }
            handler.postDelayed(this, onEachIntervalUpdateDelayInMillis)
        }
    }

    fun observe(owner: LifecycleOwner, listener: (Long) -> Unit) {
        // Only the first listener posts the tick; adding a second one does not start a second
        // loop.
        if (listeners.isEmpty()) handler.postDelayed(tick, onEachIntervalUpdateDelayInMillis)
        listeners += listener
        owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) {
                listeners -= listener
                // After this, the list is empty again, so the next observe call restarts the tick.
                if (listeners.isEmpty()) handler.removeCallbacks(tick)
            }
        })
    }
}
