package zk

import tv.accedo.one.core.databinding.BindingContext
import tv.accedo.one.core.model.config.PropertyDef

/** Binds configured properties against an event's binding context. */
object PropertyBinder {
    /** Each property's expression resolved against [bindingContext]; properties with no expression are left out. */
    fun bind(properties: Map<String, PropertyDef>, bindingContext: BindingContext): Map<String, String> =
        properties.mapNotNull { (key, property) -> property.expression?.let { key to bindingContext.resolve(it) } }.toMap()
}
