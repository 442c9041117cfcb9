package tv.accedo.one.core.model.content

import kotlinx.serialization.Serializable

/** How an item plays: its streams and subtitles. */
@Serializable
data class PlaybackDescriptor(val playbackInfo: PlaybackInfo = PlaybackInfo()) {
    @Serializable
    data class PlaybackInfo(
        val streams: List<VideoStream> = emptyList(),
        val subtitles: List<Subtitle> = emptyList(),
    )
}

@Serializable
data class VideoStream(val url: String = "", val format: String = "", val drm: String? = null)

@Serializable
data class Subtitle(val url: String = "", val language: String = "", val format: String = "")
