package tv.accedo.one.app.authentication.pages.login.tve.integrated

import android.os.Bundle
import androidx.navigation.NavArgs

/** The arguments of the TV-provider sign-in: whether it ends on this screen ([popBackStackOnSuccess]). */
data class TveIntegratedLoginTabsFragmentArgs(val popBackStackOnSuccess: Boolean = true) : NavArgs {
    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): TveIntegratedLoginTabsFragmentArgs =
            TveIntegratedLoginTabsFragmentArgs(bundle.getBoolean("popBackStackOnSuccess", true))
    }
}
