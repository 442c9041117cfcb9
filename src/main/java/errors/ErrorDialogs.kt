/*
 * Shows a one-button alert for a UiState.Error, with the dictionary's generic error title.
 */
package errors

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import bindings.GlobalBindingContext
import ol.ConfigRepository
import state.UiState

/** Shows the dictionary's generic error, with what failed. */
fun showErrorDialog(activity: FragmentActivity, @Suppress("UNUSED_PARAMETER") configRepository: ConfigRepository, state: UiState.Error) {
    // A finishing activity gets no dialog, since it would not stay on screen.
    if (activity.isFinishing) return
    // The error's own message wins; the dictionary's generic message is used only when the error
    // or its message is null.
    AlertDialog.Builder(activity)
        .setTitle(GlobalBindingContext.translate("error.generic.title", "Error"))
        .setMessage(state.error?.message ?: GlobalBindingContext.translate("error.generic.message", "Something went wrong."))
        .setPositiveButton(android.R.string.ok, null)
        .show()
}
