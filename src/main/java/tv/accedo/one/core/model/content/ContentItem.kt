package tv.accedo.one.core.model.content

import kotlinx.serialization.Serializable

/**
 * A piece of content (a video, an episode, a show, a channel, an article, …) as the backend
 * serves it.
 */
@Serializable
data class ContentItem(
    val id: String = "",
    val type: String = "",
    val subtype: String = "",
    val title: String = "",
    val description: String = "",
    val imageThumbnail: String? = null,
    val imagePoster: String? = null,
    val imageStill: String? = null,
    val tvShowId: String? = null,
)
