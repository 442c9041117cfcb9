package il

import androidx.fragment.app.FragmentManager

/**
 * A null name with INCLUSIVE empties the whole stack. The pop runs asynchronously.
 */
object FragmentUtils {
    /** Pops every entry of [fm]'s back stack. */
    fun popAll(fm: FragmentManager) = fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
}
