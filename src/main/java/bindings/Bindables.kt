package bindings

import tv.accedo.one.core.databinding.BindingContext

/** An entry that a binding context adds with `extend`: [value] under [key]. */
fun bindableOf(key: String, value: Any?): Pair<String, Any?> = key to value

/** A context with no values (the dictionary still translates). */
fun emptyBindingContext(): BindingContext = BindingContext()
