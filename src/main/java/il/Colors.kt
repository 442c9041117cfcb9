package il

import android.view.View
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

/** The colour of [id] in the theme of this view's context. */
fun View.color(@ColorRes id: Int): Int = ContextCompat.getColor(context, id)
