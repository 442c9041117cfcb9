/*
 * Keeps the player's subtitle (type 3) and audio (type 1) selections in step with what
 * TrackPreferences has saved. Attaching a player leads to restoreTracks, either at once or from a
 * listener that waits for the player to become ready. restoreTracks loads tracks through
 * getTracks, which labels them and caches them per type in tracksByType, matches the saved id,
 * label and language with findTrack, and applies any match through applySelectedTrack.
 * applySelectedTrack finds the chosen track in that cache, so getTracks must have run for a type
 * before a selection of that type can be saved.
 */
package tv.accedo.one.playercontrols.one

import android.content.Context
import android.util.SparseArray
import binding.GlobalBindingContext
import preferences.TrackPreferences
import util.LanguageUtils
import java.util.Locale
import logging.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.accedo.one.core.plugins.interfaces.VideoPlayer

class TrackManager(context: Context) {
    val offLabel = GlobalBindingContext.translate("player.cc.off", "Off")

    /**
     * Index -1 and id "internal/off" are how applySelectedTrack recognises the off choice: picking
     * it clears the saved subtitle instead of storing one.
     */
    val offTrack by lazy {
        VideoPlayer.TrackFormat(-1, "internal/off", 3, "EN", offLabel)
    }
    /**
     * Each list is exactly what getTracks returned for its type, including the off entry for
     * subtitles. If no list is cached for a type, applySelectedTrack finds no track and clears
     * that type's saved choice.
     */
    val tracksByType = SparseArray<List<VideoPlayer.TrackFormat>>()

    val subtitlePreferences = TrackPreferences(context)

    /**
     * Restores once on play-when-ready with state 3, then posts its own removal to the player's
     * view queue. If the player has no view, the listener stays attached and restores again on
     * each later ready report.
     */
    val restoreSubtitleWhenReady = object : VideoPlayer.Listener {
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            if (playWhenReady && playbackState == 3) {
                Logger.d("Player is ready, finding subtitle to restore if it's possible.")
                restoreTracks()
                player?.view?.run {
                    post {
                        player?.removeListener(this@TrackManager.restoreSubtitleWhenReady)
                    }
                }
            }
        }
    }

    var player: VideoPlayer? = null
        set(value) {
            // The listener is moved to the new player; a player already playing is restored at
            // once since it will not report becoming ready again. Tracks cached from the old
            // player are dropped so matching reads the new player's tracks.
            field?.removeListener(restoreSubtitleWhenReady)
            field = value
            tracksByType.clear()

            if (value?.isPlaying == true) {
                restoreTracks()
            } else {
                value?.addListener(restoreSubtitleWhenReady)
            }
        }

    var controlsProperties: OnePlayerControlsProperties = OnePlayerControlsProperties()

    val unknownLabel = GlobalBindingContext.translate("player.cc.unknown", "Unknown")

    fun findTrack (
        id: String,
        language: String,
        label: String,
        tracks: List<VideoPlayer.TrackFormat>
    ): VideoPlayer.TrackFormat? {
        Logger.d("Track count: ${tracks.size}, finding good match for: $id, $language, $label")

        // Nothing saved means no match, so restoreTracks leaves the player's own default selection
        // in place.
        if (id.isEmpty() && language.isEmpty() && label.isEmpty()) {
            return null
        }

        if (tracks.isEmpty()) {
            return null
        }

        // Match by id first, then by label, then by language code, then by the language's display name
        var candidateTrack: VideoPlayer.TrackFormat? = null
        // An id starting with "index/" never takes part in the id match and goes straight to the
        // label match.
        if (!id.startsWith("index/")) {
            candidateTrack = tracks.firstOrNull { it.id == id }
        }

        if (candidateTrack == null) {
            candidateTrack = tracks.firstOrNull { it.displayText.equals(label, true) }
        }

        if (candidateTrack == null) {
            // The prepended off entry carries "EN" only for display, so it never matches a language.
            candidateTrack = tracks.firstOrNull { it.id != offTrack.id && it.language.equals(language, true) }
        }

        if (candidateTrack == null) {
            // For example, a saved language "fr" becomes "French" under an English default locale.
            // It is compared case-sensitively against the labels that getTracks produced.
            val displayLanguage = Locale(language).displayLanguage
            candidateTrack = tracks.firstOrNull { it.displayText == displayLanguage }
        }

        Logger.d("Candidate track to select: $candidateTrack")

        return candidateTrack
    }

    fun getSelectedTrack(type: Int): Int {
        return when(type) {
            // The player's -1 for no subtitle maps to 0, the off row, and its 0 maps to 1, the
            // first real subtitle, matching the list built by getTracks.
            3 -> (player?.getSelectedTrack(type) ?: -1) + 1 // because of OFF option
            1 -> player?.getSelectedTrack(type) ?: 0
            else -> player?.getSelectedTrack(type) ?: -1
        }
    }

    /**
     * Rewrites displayText on the player's own track objects: the template is resolved off the
     * main thread, and getDisplayLabel is used when the template resolves blank. An empty subtitle
     * list gets no off entry.
     */
    suspend fun getTracks(trackType: Int) : List<VideoPlayer.TrackFormat> = withContext(Dispatchers.Main) {
        val tracks = player?.getTracks(trackType) ?: emptyList()
        tracks.forEach {
            val bindingText = withContext(Dispatchers.Default) {
                if (controlsProperties.trackDisplayTemplate.isNotBlank()) {
                    GlobalBindingContext.extend("track" to it).resolve(
                        controlsProperties.trackDisplayTemplate
                    )
                } else {
                    ""
                }
            }

            it.displayText = bindingText.ifBlank { getDisplayLabel(it) }
        }

        val tracksWithOff = if (tracks.isNotEmpty() && trackType == 3) {
            tracks.toMutableList().apply {
                add(0, offTrack)
            }.toList()
        } else {
            tracks
        }

        tracksByType.put(trackType, tracksWithOff)

        return@withContext tracksWithOff
    }

     fun restoreTracks() = GlobalScope.launch(Dispatchers.Main) {
        val (subId, subLanguage, subName) = subtitlePreferences.getSubtitleSelection()
        val (audioId, audioLanguage, audioName) = subtitlePreferences.getAudioSelection()

        // An empty cached list counts as missing, so tracks are fetched again. This covers a
        // player that reported none earlier.
        val subtitles = tracksByType[3] ?.takeIf { it.isNotEmpty() }
            ?: getTracks(3)
        val audio = tracksByType[1] ?.takeIf { it.isNotEmpty() }
            ?: getTracks(1)

        val subtitlesToSelect = findTrack(subId, subLanguage, subName, subtitles)
        val audioToSelect = findTrack(audioId, audioLanguage, audioName, audio)

        // Track selection goes to the player on the main thread, where this coroutine runs.
        subtitlesToSelect?.let {
            applySelectedTrack(3, it.index)
        }

        audioToSelect?.let {
            applySelectedTrack(1, it.index)
        }
    }

    /**
     * The selection goes to the player first. Then the same index is looked up in the cached list
     * to decide what to save, so index -1 for subtitles resolves to offTrack.
     */
    fun applySelectedTrack(type: Int, index: Int) {
        player?.setSelectedTrack(type, index)

        val selectedTrack = tracksByType.get(type)?.firstOrNull { it.index == index }

        Logger.d("Selected track: $selectedTrack")

        when (type) {
            3 -> {
                if (selectedTrack == null || selectedTrack.id == "internal/off") {
                    subtitlePreferences.clearSubtitleSelection()
                } else {
                    subtitlePreferences.saveSubtitleSelection(selectedTrack.id, selectedTrack.language, selectedTrack.displayText)
                }
            }
            1 -> {
                // This is only false when no cached track has the index; the audio preference is
                // then cleared.
                if (selectedTrack?.id != null) {
                    subtitlePreferences.saveAudioSelection(
                        selectedTrack.id,
                        selectedTrack.language, selectedTrack.displayText
                    )
                } else {
                    subtitlePreferences.clearAudioSelection()
                }
            }
        }
    }

    /**
     * Prefers a label that parses as a language tag, then any non-blank label, then the track's
     * language. For example, label "de" on a cea-608 subtitle gives "German (CC)".
     */
    fun getDisplayLabel(subtitle: VideoPlayer.TrackFormat) : String {
        var displayLanguage =  if (LanguageUtils.isLanguageTag(subtitle.label)) {
            Locale.forLanguageTag(subtitle.label).displayLanguage
        } else if (subtitle.label.isNotBlank()) {
            subtitle.label
        } else if (subtitle.language.isEmpty()) {
            unknownLabel
        } else {
            Locale.forLanguageTag(subtitle.language).displayLanguage
        }

        displayLanguage = displayLanguage.ifBlank { unknownLabel }

        val tail = when {
                subtitle.trackType != 3 -> ""
                "application/cea-608" == subtitle.mimeType -> "(CC)"
                subtitle.externalSubtitle?.kind == "CLOSED_CAPTION" -> "(CC)"
                else -> ""
            }

        // trim drops the trailing space left when the tail is empty.
        return "$displayLanguage $tail".trim()
    }
}
