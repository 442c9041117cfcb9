/*
 * Maps text classes to text styles and reads the colours of inputs out of the config's theme JSON.
 */
package il

import am.EditTextStyle
import am.TextStyle
import android.graphics.Color
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import tv.accedo.one.core.model.components.TextClass
import tv.accedo.one.core.model.config.S3Config

fun TextClass.textStyle(): TextStyle = when (this) {
    // This when has no else branch, so a new TextClass value needs its own branch here.
    TextClass.TITLE_2 -> TextStyle(20f, true)
}

/** The inputs' colours from the config's theme: the page's title, paragraph and secondary background colours. */
fun S3Config.editTextStyle(): EditTextStyle {
    val colors = theme["color"] as? JsonObject
    // A colour that is absent, not a primitive or not parseable by Color.parseColor becomes null
    // instead of throwing.
    fun color(name: String) = (colors?.get(name) as? JsonPrimitive)?.content?.let { runCatching { Color.parseColor(it) }.getOrNull() }
    return EditTextStyle(color("pageTitleForeground"), color("pageParagraphForeground"), color("pageSecondaryBackground"))
}
