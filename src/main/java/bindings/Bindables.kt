package bindings

import tv.accedo.one.core.databinding.BindingContext
import tv.accedo.one.core.model.content.ContentItem

/** An entry that a binding context adds with `extend`: [value] under [key]. */
fun bindableOf(key: String, value: Any?): Pair<String, Any?> = key to value

/** A context with no values (the dictionary still translates). */
fun emptyBindingContext(): BindingContext = BindingContext()

/** A context that holds [value] under [key]. */
fun bindingContextOf(key: String, value: Any?): BindingContext = emptyBindingContext().extend(key to value)

/** A context that holds this item as `item`. */
fun ContentItem.toBindingContext(): BindingContext = emptyBindingContext().extend(this)
