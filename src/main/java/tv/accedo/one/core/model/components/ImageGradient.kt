package tv.accedo.one.core.model.components

import kotlinx.serialization.Serializable

/**
 * A gradient that the image service lays over an image: it starts at [direction]'s edge, in
 * [color] (a theme expression or a hex colour), and covers [size].
 */
@Serializable
data class ImageGradient(
    val direction: Direction = Direction.BOTTOM,
    val color: String = "",
    val size: Float = 0f,
) {
    /**
     * The edge the gradient starts at; an omitted direction decodes as BOTTOM.
     */
    @Serializable
    enum class Direction { TOP, BOTTOM, LEFT, RIGHT }
}
