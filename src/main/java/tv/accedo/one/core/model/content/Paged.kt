package tv.accedo.one.core.model.content

import kotlinx.serialization.Serializable

/** A feed's items as the backend answers a query of them; [info] is the feed's own path. */
@Serializable
data class Paged(val data: List<ContentItem> = emptyList(), val info: String = "")
