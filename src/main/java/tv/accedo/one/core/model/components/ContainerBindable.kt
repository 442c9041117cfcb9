package tv.accedo.one.core.model.components

import cl.ContextData
import tv.accedo.one.core.model.components.complex.ContainerComponent

/** A container as templates read it: `container.id`, `container.title` and `container.feed`. */
@Suppress("FunctionName")
fun ContainerBindable(component: ContainerComponent): ContextData = ContextData.create(
    "container",
    mapOf("id" to component.id, "title" to component.title, "feed" to component.feed),
)
