package il

import android.view.View
import androidx.annotation.ColorRes
import utils.ViewUtils

/** The colour of [id] in the theme of this view's context. */
fun View.color(@ColorRes id: Int): Int = ViewUtils.getColor(this, id)
