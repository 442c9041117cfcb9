/*
 * Adds a Markwon plugin that turns off link underlines in the theme, and returns the builder so
 * that calls can be chained.
 */
package extensions

import io.noties.markwon.AbstractMarkwonPlugin
import io.noties.markwon.Markwon
import io.noties.markwon.core.MarkwonTheme

/** Renders links without their underline. */
fun Markwon.Builder.removeLinkUnderlines(): Markwon.Builder = usePlugin(object : AbstractMarkwonPlugin() {
    override fun configureTheme(builder: MarkwonTheme.Builder) {
        builder.isLinkUnderlined(false)
    }
})
