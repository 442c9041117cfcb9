package util

import android.content.Context
import android.graphics.Color
import android.widget.ImageView
import tv.accedo.one.core.databinding.BindingContext
import tv.accedo.one.core.model.config.S3Config
import tv.accedo.one.core.model.config.playbackFeature
import utils.ViewUtils

/** The player shows the signed-in TV provider's logo: the config's "tveLogo" feature is on. */
fun S3Config.hasTveLogo(): Boolean = features.playbackFeature("tveLogo") != null

/** On a TV the remote drives the player, so touches on its window are off. */
@Suppress("UnusedReceiverParameter")
fun S3Config.isInteractionDisabled(context: Context): Boolean = ViewUtils.isTv(context)

/** Tints the logo with the theme's `tveLogoTint` colour, where the theme has one. */
fun ImageView.applyLogoTint(@Suppress("UNUSED_PARAMETER") config: S3Config, bindingContext: BindingContext) {
    // A blank result means the theme lacks the colour and no filter is set; a value that is not a
    // colour string makes parseColor throw.
    bindingContext.resolve("{{theme.tveLogoTint}}").takeIf { it.isNotBlank() }?.let { setColorFilter(Color.parseColor(it)) }
}
