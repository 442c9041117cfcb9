package tv.accedo.one.core.model.components.template

import kotlinx.serialization.Serializable
import tv.accedo.one.core.model.components.Component
import tv.accedo.one.core.model.components.NavigationBarTemplate
import tv.accedo.one.core.model.components.PropertiesSerializer

/**
 * How a page is shown on one kind of screen: its title, the widget at its top ([component], with
 * [properties]), its navigation bar and the TV menu's style over it.
 */
@Serializable
data class PageTemplate(
    val title: String? = null,
    val component: Component = Component(Component.Type.HEADER),
    @Serializable(with = PropertiesSerializer::class)
    val properties: Map<String, Any>? = null,
    val navigationBar: NavigationBar? = null,
    val menuStyleBackground: String? = null,
    val menuStyleFocus: String? = null,
) {
    /** The navigation bars the page may show; the first one is used. */
    @Serializable
    data class NavigationBar(val templates: List<NavigationBarTemplate> = emptyList())
}

/** The template as templates read it: `page.title` and `page.properties`. */
fun PageTemplate?.toBindable(): Pair<String, Any?> =
    "page" to mapOf("title" to this?.title, "properties" to this?.properties)
