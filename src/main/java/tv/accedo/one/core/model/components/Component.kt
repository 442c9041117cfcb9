package tv.accedo.one.core.model.components

import kotlinx.serialization.Serializable

/** The widget that shows a page template or a container: its [type] picks the view. */
@Serializable
data class Component(val type: Type = Type.ROW) {
    /**
     * HEADER shows texts and an image bound from the context; ROW shows the container's items in a row;
     * FEED shows the items of a feed page that came with the container (its `feed` property).
     */
    @Serializable
    enum class Type { HEADER, ROW, FEED }
}
