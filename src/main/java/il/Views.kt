package il

import android.view.View
import android.view.ViewGroup
import androidx.core.view.children

/** This view or the first of its descendants for which [predicate] holds, depth first. */
fun View.findChild(predicate: (View) -> Boolean): View? =
    if (predicate(this)) this else (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.findChild(predicate) }
