package tv.accedo.one.app.authentication.pages.register

import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.navigation.NavDirections
import com.maoritelevision.newsapp.R

/** The registration screen's way on: after a registration, to the plans. */
object RegistrationFragmentDirections {
    fun actionRegistrationSuccess(nextDestination: String?, nextArguments: Bundle?): NavDirections = object : NavDirections {
        override val actionId: Int = R.id.action_registration_success
        override val arguments: Bundle = bundleOf("nextDestination" to nextDestination, "nextArguments" to nextArguments)
    }
}
