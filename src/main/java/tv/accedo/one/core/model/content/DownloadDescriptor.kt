package tv.accedo.one.core.model.content

import kotlinx.serialization.Serializable

/** How an item downloads: its [downloadInfo], and when (epoch seconds) the download expires, if it does. */
@Serializable
data class DownloadDescriptor(
    val downloadInfo: DownloadInfo = DownloadInfo(),
    val expiresAt: Long? = null,
)

/** The streams that an item may be downloaded from, and its subtitles. */
@Serializable
data class DownloadInfo(
    val streams: List<VideoStream> = emptyList(),
    val subtitles: List<Subtitle> = emptyList(),
)
