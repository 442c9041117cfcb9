package tv.accedo.one.app.authentication.pages.secondscreenlogin

import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.navigation.NavArgs

/**
 * The arguments of the sign-in on another device: the screen that opened it ([origin]), and
 * where to go once signed in, which it hands on.
 */
data class SecondScreenLoginFragmentArgs(val origin: String, val nextDestination: String? = null, val nextArguments: Bundle? = null) : NavArgs {
    fun toBundle(): Bundle = bundleOf("origin" to origin, "nextDestination" to nextDestination, "nextArguments" to nextArguments)

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): SecondScreenLoginFragmentArgs = SecondScreenLoginFragmentArgs(
            requireNotNull(bundle.getString("origin")) { "Argument \"origin\" is missing" },
            bundle.getString("nextDestination"),
            bundle.getBundle("nextArguments"),
        )
    }
}
