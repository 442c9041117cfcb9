package util

import android.graphics.Color
import theme.Theme

/** The colour at the theme path [key] (e.g. "theme.color.pageBackground"); transparent when the theme has none. */
fun Theme.resolveColor(key: String): Int =
    resolve("{{ $key }}").takeIf { it.isNotEmpty() }?.let(Color::parseColor) ?: Color.TRANSPARENT
