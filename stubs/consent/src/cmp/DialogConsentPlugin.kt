/*
 * Stand-in for a consent-management platform (a vendor's SDK with its consent screen), which can't
 * be had here: the ConsentManagementPlugin that the config's consent feature names. Its consent
 * screen is a dialog with one short text and Accept / Decline (texts from the dictionary); the
 * answer is kept on the device, and the ConsentState that follows from it (GDPR, applies; Accept
 * consents to every purpose, Decline to none and opts out) is published through getConsentState().
 * Until the user has answered, hasUserConsented() is false and there is no state.
 */
package cmp

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import bindings.GlobalBindingContext
import consent.GdprConsent
import kotlinx.coroutines.suspendCancellableCoroutine
import tv.accedo.one.core.consentmanagement.models.CCPA
import tv.accedo.one.core.plugins.interfaces.ConsentManagementPlugin
import tv.accedo.one.core.plugins.interfaces.ConsentManagementPlugin.Action
import kotlin.coroutines.resume

class DialogConsentPlugin(application: Application) : ConsentManagementPlugin {
    private val preferences = application.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    private val state = MutableLiveData<ConsentManagementPlugin.ConsentState>().apply { answer()?.let { value = stateOf(it) } }

    /** Publishes each answer kept, through this plugin or another of the app (kept: preferences hold listeners weakly). */
    private val answerListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == ACCEPTED) answer()?.let { state.value = stateOf(it) }
    }.also { preferences.registerOnSharedPreferenceChangeListener(it) }

    override fun getConsentState(): LiveData<ConsentManagementPlugin.ConsentState> = state

    override fun hasUserConsented(): Boolean = answer() != null

    override suspend fun requestUserToConsent(activity: FragmentActivity, listener: (Action, Boolean) -> Unit) {
        val accepted = showConsentScreen(activity)
        listener(if (accepted) Action.CONFIRM else Action.CANCEL, accepted)
    }

    override suspend fun displayConsentScreen(activity: FragmentActivity) {
        showConsentScreen(activity)
    }

    /** Shows the consent screen until the user answers, keeps the answer and gives it (true: accepted). */
    private suspend fun showConsentScreen(activity: FragmentActivity): Boolean = suspendCancellableCoroutine { continuation ->
        fun keep(accepted: Boolean) {
            // The preference listener publishes the new state (at once: this runs on the main thread).
            preferences.edit().putBoolean(ACCEPTED, accepted).apply()
            continuation.resume(accepted)
        }
        val dialog = AlertDialog.Builder(activity)
            .setTitle(GlobalBindingContext.translate("consent.title"))
            .setMessage(GlobalBindingContext.translate("consent.message"))
            .setPositiveButton(GlobalBindingContext.translate("consent.accept")) { _, _ -> keep(true) }
            .setNegativeButton(GlobalBindingContext.translate("consent.decline")) { _, _ -> keep(false) }
            .setCancelable(false)
            .show()
        continuation.invokeOnCancellation { dialog.dismiss() }
    }

    /** The kept answer (true: accepted), or null before the user has answered. */
    private fun answer(): Boolean? = if (preferences.contains(ACCEPTED)) preferences.getBoolean(ACCEPTED, false) else null

    private fun stateOf(accepted: Boolean) = ConsentManagementPlugin.ConsentState(
        ConsentManagementPlugin.ConsentType.GDPR,
        CCPA(),
        GdprConsent(gdprApplies = true, consentedPurposes = if (accepted) GdprConsent.Defaults.DEFAULT.allPurposes() else emptyList()),
        null,
        !accepted,
    )

    companion object {
        /** The key of the config's consent feature that this plugin serves. */
        const val KEY = "consentDialog"
        private const val PREFERENCES = "consent"
        private const val ACCEPTED = "accepted"

        val FACTORY = ConsentManagementPlugin.Factory { application, _, _ -> DialogConsentPlugin(application) }
    }
}
