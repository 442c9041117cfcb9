package lj

import android.content.Context
import android.graphics.Color
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import ol.ConfigRepository

/**
 * The app's colours: a colour resource as the config's theme sets it (`theme.color.<name>`),
 * else as the resources define it.
 */
class ConfigHolder(private val context: Context, private val configRepository: ConfigRepository) {
    fun getColor(@ColorRes id: Int): Int {
        val name = context.resources.getResourceEntryName(id)
        // The resource's entry name is the key under theme.color, so config and resources share
        // colour names.
        val configured = ((configRepository.config.theme["color"] as? JsonObject)?.get(name) as? JsonPrimitive)?.content
        // A config value that Color.parseColor rejects falls back to the resource colour instead
        // of throwing.
        return configured?.let { runCatching { Color.parseColor(it) }.getOrNull() } ?: ContextCompat.getColor(context, id)
    }
}
