package tv.accedo.one.core.model.components

/** The app's classes of text; each has its own style (`il.textStyle`). */
enum class TextClass { TITLE_2 }
