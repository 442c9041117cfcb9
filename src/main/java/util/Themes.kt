package util

import android.content.Context
import android.util.TypedValue
import com.maoritelevision.newsapp.R

/** Whether this context's theme is a light one (its `isLightTheme` attribute). */
fun Context.isLightTheme(): Boolean {
    val value = TypedValue()
    // Also false when the theme does not define the attribute.
    return theme.resolveAttribute(R.attr.isLightTheme, value, true) && value.data != 0
}
