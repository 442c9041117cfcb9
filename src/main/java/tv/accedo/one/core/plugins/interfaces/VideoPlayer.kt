/*
 * Defines the contract that player implementations fulfil. It covers MediaPlayerControl playback,
 * state and error listeners, track selection by track type and index, loading media with optional
 * autoplay and bookmark, media-session custom actions, and stream metrics such as size, frame rate
 * and bitrate. Listener methods have empty default bodies, so an implementer overrides only the
 * callbacks it needs. TrackFormat turns a raw language, label and numeric track type into strings
 * that are ready to display.
 */
package tv.accedo.one.core.plugins.interfaces

import android.content.Context
import android.os.Bundle
import android.support.v4.media.session.MediaSessionCompat
import android.util.Size
import android.view.View
import android.widget.MediaController
import java.util.Locale
import tv.accedo.one.core.model.content.ContentItem
import tv.accedo.one.core.model.content.PlaybackDescriptor
import tv.accedo.one.core.model.content.Subtitle
import tv.accedo.one.core.model.content.VideoStream

/**
 * Base interface for video player implementations
 */
interface VideoPlayer : MediaController.MediaPlayerControl {

    interface Listener {
        /**
         * The state is a plain Int. AudioFocusManager compares it with ExoPlayer's
         * Player.STATE_READY and STATE_ENDED constants.
         */
        fun onPlayerStateChanged(playWhenReady: Boolean, state: Int) {}

        fun onPlayerError(error: Exception) {}

        fun onDrmSessionExpired(contentItem: ContentItem, errorCode: Int) {}

        fun onId3DataReceived(id3Data: String) {}
    }

    interface TrackSelection {
        var track: Int
    }

    interface PlayerFactory {
        fun createPlayer(context: Context): VideoPlayer
    }

    val view: View
    val name: String
    val version: String
    val mediaSession: MediaSessionCompat
    val maxScaleFactor: Float

    val size: Size
    val frameRate: Float
    val averageBitrate: Long
    val bitrate: Long

    val isLive: Boolean

    /**
     * Implementations without their own ad support inherit the empty list.
     */
    val builtInVideoAds: List<VideoAds>
        get() = emptyList()

    fun setPlayerConfiguration(config: String)

    fun getTrackCount(type: Int): Int

    fun getSelectedTrack(trackType: Int): Int

    fun getTracks(trackType: Int): List<TrackFormat>

    fun setSelectedTrack(trackType: Int, trackIndex: Int)

    fun setMediaVolume(volume: Float)

    fun addListener(listener: Listener)

    fun removeListener(listener: Listener)

    /**
     * Only playbackInfo is required. A caller who omits the rest gets autoPlay true, bookmark 0,
     * no content item and no ad callback.
     */
    fun setMedia(
        playbackInfo: PlaybackDescriptor.PlaybackInfo,
        contentItem: ContentItem? = null,
        autoPlay: Boolean = true,
        bookmark: Long = 0L,
        videoAdsCallback: VideoAds.Callback? = null
    )

    fun setMediaSessionCustomActions(intentActions: List<CustomAction>)
    val contentItem: ContentItem?

    fun clearMedia()

    val playbackInfo: PlaybackDescriptor.PlaybackInfo?

    val videoStream: VideoStream?

    data class CustomAction(
        val action: String,
        val name: String,
        val icon: Int,
        val extras: Bundle = Bundle(),
        val callback: () -> Unit = {},
    )

    /**
     * The derived properties below sit in the class body, so equals, hashCode and toString ignore
     * them, and copy() recomputes them from the new constructor values.
     */
    data class TrackFormat(
        val index: Int,
        val id: String,
        val trackType: Int,
        val language: String = "",
        val label: String = "",
        val mimeType: String = "",
        val originalFormat: Any? = null,
        val externalSubtitle: Subtitle? = null,
    ) {
        // Uses the device's default locale for the name. An empty language gives an empty name.
        val languageText: String = Locale(language).displayLanguage
        // Maps 1, 2 and 3 to "audio", "video" and "text". Any other value, such as 0, gives an
        // empty string.
        val type: String =
            when (trackType) {
                1 -> "audio"
                2 -> "video"
                3 -> "text"
                else -> ""
            }
        // A blank label falls back to the language name. For example, language "en" with label ""
        // shows "English" under an English default locale. It is a var, so callers can overwrite
        // it afterwards.
        var displayText: String =
            if (label.isBlank()) languageText else label

        companion object {
            private val INVALID_VALUES: Set<String?> =
                setOf(null, "null", "nil", "n/a", "unknown", "und", "undefined", "")
        }
    }

    companion object
}
