package tv.accedo.one.core.model.components.complex

import kotlinx.serialization.Serializable
import tv.accedo.one.core.model.components.template.ContainerTemplate
import tv.accedo.one.core.model.components.template.FeedTemplate
import tv.accedo.one.core.model.components.template.PageTemplate

/** A page as the backend serves it. */
data class PageResponse(val pageComponent: PageComponent)

/**
 * A page: its templates by screen kind (see `ViewUtils.getOrientation`) and its containers, in
 * collections shown one after the other.
 */
@Serializable
data class PageComponent(
    val id: String? = null,
    val pageTemplates: PageTemplates = PageTemplates(),
    val containerCollections: List<ContainerCollection> = emptyList(),
) {
    /**
     * Keyed by screen kind; a kind without an entry has no template, and the map is empty when
     * omitted.
     */
    @Serializable
    data class PageTemplates(val template: Map<String, PageTemplate> = emptyMap())

    /**
     * Containers keep their JSON order; each collection is shown after the one before it.
     */
    @Serializable
    data class ContainerCollection(val containers: List<ContainerComponent> = emptyList())
}

/**
 * A container of a page: its items come from [feed] (a backend path, which may be a template over
 * the page's context); [containerTemplate] says how they are shown.
 */
@Serializable
data class ContainerComponent(
    val id: String = "",
    val title: String = "",
    val feed: String = "",
    val containerTemplate: ContainerTemplate? = null,
    val emptyFeedTemplate: FeedTemplate? = null,
)
