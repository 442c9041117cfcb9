package tv.accedo.one.core.model.config

import kotlinx.serialization.Serializable

/** The app's main menu, as the backend serves it. */
@Serializable
data class Menu(val items: List<MenuItem> = emptyList())

/** One menu entry: the page that it opens. */
@Serializable
data class MenuItem(
    val id: String = "",
    val title: String = "",
    val pageId: String = "",
)
