package tv.accedo.one.core.model.components.template

import kotlinx.serialization.Serializable
import tv.accedo.one.core.model.components.Component
import tv.accedo.one.core.model.components.PropertiesSerializer

/** How a container is shown: its widget and the widget's [properties] (e.g. a `title` template). */
@Serializable
data class ContainerTemplate(
    val component: Component = Component(),
    @Serializable(with = PropertiesSerializer::class)
    val properties: Map<String, Any>? = null,
)

/** What a container shows when its feed has no items: [message], a template or a dictionary key. */
@Serializable
data class FeedTemplate(val message: String = "")
