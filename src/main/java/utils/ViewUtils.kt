package utils

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.ColorRes
import androidx.annotation.LayoutRes
import androidx.core.content.ContextCompat

/**
 * View helpers shared by the app's views and screens.
 */
object ViewUtils {

    @JvmStatic
    fun inflate(context: Context, @LayoutRes layout: Int, parent: ViewGroup?, attachToRoot: Boolean): View =
        LayoutInflater.from(context).inflate(layout, parent, attachToRoot)

    /** The colour of [colorRes] in the theme of [view]'s context. */
    @JvmStatic
    fun getColor(view: View, @ColorRes colorRes: Int): Int = ContextCompat.getColor(view.context, colorRes)
}
