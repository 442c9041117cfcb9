package utils

import tv.accedo.one.core.databinding.BindingContext

object ImageUtils {
    /** The image URL that [imageTemplate] renders against [context], or null when it renders blank. */
    fun resolveImage(context: BindingContext, imageTemplate: String): String? =
        context.resolve(imageTemplate).takeIf { it.isNotBlank() }
}
