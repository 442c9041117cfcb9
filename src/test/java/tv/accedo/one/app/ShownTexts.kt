package tv.accedo.one.app

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.children

/** The texts that [view] and its children show, in layout order; blank and hidden ones left out. */
fun shownTexts(view: View): List<String> = when {
    !view.isShown -> emptyList()
    view is ViewGroup -> view.children.flatMap { shownTexts(it) }.toList()
    view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
    else -> emptyList()
}
