package theme

import bindings.GlobalBindingContext

/**
 * The app's theme: the config's `theme` block (colours, logos, …), read through the global
 * binding context.
 */
object Theme {
    /** Renders [expression] (e.g. "{{ theme.logo.primary }}") against the global context; "" when unresolved. */
    fun resolve(expression: String): String = GlobalBindingContext.resolve(expression)
}
