package tv.accedo.one.core.model.components

import kotlinx.serialization.Serializable

/** How a page's navigation bar looks and behaves, and the items at its start, centre and end. */
@Serializable
data class NavigationBarTemplate(
    val style: NavigationBarStyle = NavigationBarStyle.OPAQUE,
    val scrollBehavior: NavigationBarScrollBehavior = NavigationBarScrollBehavior.FIXED,
    val start: List<NavigationBarItem> = emptyList(),
    val center: List<NavigationBarItem> = emptyList(),
    val end: List<NavigationBarItem> = emptyList(),
) {
    /**
     * OPAQUE is used when style is omitted; NONE is a value of its own, not the same as an omitted
     * style.
     */
    @Serializable
    enum class NavigationBarStyle { NONE, OPAQUE, TRANSLUCENT, GRADIENT }

    /** FIXED keeps the bar in place; HIDE scrolls it away with the content. */
    @Serializable
    enum class NavigationBarScrollBehavior { FIXED, HIDE }
}
