package tv.accedo.one.core.model.components

import kotlinx.serialization.Serializable

/** An item of the navigation bar: a text (a template over the screen's binding context). */
@Serializable
data class NavigationBarItem(
    val type: NavigationBarItemType = NavigationBarItemType.TEXT,
    val value: String = "",
) {
    /**
     * TEXT is the only kind, and the default when type is omitted.
     */
    @Serializable
    enum class NavigationBarItemType { TEXT }
}
