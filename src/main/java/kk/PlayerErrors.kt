package kk

import android.os.Bundle
import androidx.activity.OnBackPressedDispatcher
import androidx.activity.addCallback
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import bindings.GlobalBindingContext
import kl.Result
import logging.Logger
import ol.ConfigRepository

/** Back presses, while [lifecycleOwner] is started, go to [onBack]. */
object BackPressHelper {
    fun register(dispatcher: OnBackPressedDispatcher, lifecycleOwner: LifecycleOwner, onBack: () -> Unit) {
        // The callback is active only while the owner is started, and is removed when the owner is
        // destroyed.
        dispatcher.addCallback(lifecycleOwner) { onBack() }
    }
}

/** Shows the dictionary's [titleKey] and [messageKey]; its button closes the screen. */
fun Fragment.showError(titleKey: String, messageKey: String) {
    // Nothing is shown by a fragment with no context.
    val context = context ?: return
    // Not cancelable: OK is the only way out, and it finishes the activity.
    AlertDialog.Builder(context)
        .setTitle(GlobalBindingContext.translate(titleKey, "Error"))
        .setMessage(GlobalBindingContext.translate(messageKey, "Something went wrong."))
        .setPositiveButton(android.R.string.ok) { _, _ -> activity?.finish() }
        .setCancelable(false)
        .show()
}

/**
 * Shows why the playback failed: the dictionary's `error.playback.<code>` title and message,
 * or the generic ones. [additionalAnalyticsData] (the item's id and entitlement tags) is logged.
 */
fun Fragment.showPlaybackError(
    @Suppress("UNUSED_PARAMETER") configRepository: ConfigRepository,
    error: Result.Error<*>,
    additionalAnalyticsData: Bundle,
) {
    // Logged before the context check, so the error is recorded even when no dialog can be shown.
    Logger.warn(error.error, "Playback error ${error.errorCode}: ${additionalAnalyticsData.keySet().associateWith { additionalAnalyticsData.get(it) }}")
    // For a code named X, the keys read are error.playback.X.title and error.playback.X.message.
    val key = "error.playback.${error.errorCode.name}"
    val generic = GlobalBindingContext.translate("error.generic.message", "Something went wrong.")
    val context = context ?: return
    // Each code-specific text falls back to the generic title or message when the dictionary lacks
    // it.
    AlertDialog.Builder(context)
        .setTitle(GlobalBindingContext.translate("$key.title", GlobalBindingContext.translate("error.generic.title", "Error")))
        .setMessage(GlobalBindingContext.translate("$key.message", generic))
        .setPositiveButton(android.R.string.ok) { _, _ -> activity?.finish() }
        .setCancelable(false)
        .show()
}
