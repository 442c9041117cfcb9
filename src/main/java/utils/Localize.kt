package utils

import bindings.GlobalBindingContext

/** The dictionary's text for this key (the key itself when the dictionary lacks it). */
fun String.localize(): String = GlobalBindingContext.translate(this)
