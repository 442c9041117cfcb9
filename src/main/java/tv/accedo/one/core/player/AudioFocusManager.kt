/*
 * Ties the player's audio to Android audio focus. When the player reports it is ready with
 * playWhenReady set, this requests media focus, and when playback ends it gives that focus up. The
 * system reports focus changes back through onAudioFocusChange. On a duck it lowers the volume to
 * a tenth; on a loss it pauses and remembers whether playback was running; on a regain it restores
 * full volume and resumes only if the loss had interrupted playback. The AudioManager is looked up
 * from the player view's context the first time focus is requested or abandoned.
 */
package tv.accedo.one.core.player

import android.content.Context
import android.media.AudioManager
import androidx.media.AudioAttributesCompat
import androidx.media.AudioFocusRequestCompat
import androidx.media.AudioManagerCompat
import com.google.android.exoplayer2.Player
import logging.Logger
import tv.accedo.one.core.plugins.interfaces.VideoPlayer

/**
 * AudioFocusManager requests audio focus when playing and
 * reduces the volume/pauses the current media when audio focus is lost
 */
class AudioFocusManager(val player: VideoPlayer) : VideoPlayer.Listener,
    AudioManager.OnAudioFocusChangeListener {
    /**
     * Set only on a loss, so a later gain resumes just the playback that the loss stopped, and
     * never starts media the user hadn't begun.
     */
    private var wasPlaying: Boolean = false
    private val audioManager: AudioManager by lazy {
        player.view.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }
    /**
     * Built once and reused, so the abandon call gets the same request object that the request
     * call registered.
     */
    private val audioFocusRequest: AudioFocusRequestCompat =
        AudioFocusRequestCompat.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(
                AudioAttributesCompat.Builder()
                    .setUsage(AudioAttributesCompat.USAGE_MEDIA)
                    .setContentType(AudioAttributesCompat.CONTENT_TYPE_MOVIE)
                    .build()
            )
            .setWillPauseWhenDucked(false)
            .setOnAudioFocusChangeListener(this)
            .build()

    override fun onAudioFocusChange(focusChange: Int) {
        Logger.debug("Audio focus change: $focusChange")
        when (focusChange) {
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                // The volume stays at 0.1 until an AUDIOFOCUS_GAIN restores it to 1.0.
                if (player.isPlaying) player.setMediaVolume(0.1f)
            }
            AudioManager.AUDIOFOCUS_GAIN -> {
                player.setMediaVolume(1.0f)
                if (wasPlaying && !player.isPlaying) player.start()
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
            AudioManager.AUDIOFOCUS_LOSS -> {
                // Read before pausing, because pause() would make isPlaying false and the later
                // gain would then never resume.
                wasPlaying = player.isPlaying
                if (player.isPlaying) player.pause()
            }
        }
    }

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        // Playback state 3 is "ready", 4 is "ended"
        if (playbackState == Player.STATE_READY && playWhenReady) {
            // Each READY report with playWhenReady true requests focus again with the same request
            // object.
            AudioManagerCompat.requestAudioFocus(audioManager, audioFocusRequest)
        } else if (playbackState == Player.STATE_ENDED) {
            // A paused player (playWhenReady false) keeps its focus, and only STATE_ENDED releases
            // it.
            AudioManagerCompat.abandonAudioFocusRequest(audioManager, audioFocusRequest)
        }
    }

    override fun onPlayerError(error: Exception) {
        // Not implemented
    }
}
