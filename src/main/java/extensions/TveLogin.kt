package extensions

import android.graphics.Color
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import bindings.GlobalBindingContext
import delegated.DelegatedLoginTabsFragment
import ol.ConfigRepository
import tv.accedo.one.core.model.tve.MetaRedirect

/** A tab page of the TV-provider sign-in shows on its screen's background. */
fun DelegatedLoginTabsFragment.applyDefaultSetup() {
    // Does nothing while the view is null, so call it from the setup block that runs in
    // onViewCreated.
    view?.setBackgroundColor(Color.TRANSPARENT)
}

/** Shows that the TV-provider sign-in at [login] was left before a provider was added; its button closes the sign-in. */
fun Fragment.showLoginResult(@Suppress("UNUSED_PARAMETER") configRepository: ConfigRepository, @Suppress("UNUSED_PARAMETER") login: MetaRedirect) {
    // Not cancelable, so the button is the only way out, and it finishes the whole activity, not
    // just this fragment.
    AlertDialog.Builder(requireContext())
        .setTitle(GlobalBindingContext.translate("login.tve.loginWithProvider"))
        .setMessage(GlobalBindingContext.translate("login.tve.addProvider"))
        .setPositiveButton(GlobalBindingContext.translate("button.dismiss")) { _, _ -> activity?.finish() }
        .setCancelable(false)
        .show()
}
