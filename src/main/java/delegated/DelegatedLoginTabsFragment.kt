package delegated

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment

/**
 * The base of a tab page of a delegated (TV-provider) sign-in: the screen that holds it sets it
 * up through [configure], once its view exists.
 */
open class DelegatedLoginTabsFragment : Fragment() {
    /**
     * The block is not kept across recreation: a recreated fragment has no setup until configure
     * runs again.
     */
    private var setup: (DelegatedLoginTabsFragment.() -> Unit)? = null

    fun configure(block: DelegatedLoginTabsFragment.() -> Unit) {
        setup = block
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after super, once the view exists. A configure after this point does not run for
        // the current view.
        setup?.invoke(this)
    }
}
