package tv.accedo.one.app.authentication.pages.register

import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.navigation.NavArgs

/**
 * The arguments of the registration screen: the screen that opened it ([origin]), and where to
 * go once registered, which it hands on.
 */
data class RegistrationFragmentArgs(val origin: String, val nextDestination: String? = null, val nextArguments: Bundle? = null) : NavArgs {
    fun toBundle(): Bundle = bundleOf("origin" to origin, "nextDestination" to nextDestination, "nextArguments" to nextArguments)

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): RegistrationFragmentArgs = RegistrationFragmentArgs(
            requireNotNull(bundle.getString("origin")) { "Argument \"origin\" is missing" },
            bundle.getString("nextDestination"),
            bundle.getBundle("nextArguments"),
        )
    }
}
