/*
 * Tapping the button hands positiveAction to a NavigationListener built on this fragment's nav
 * controller; with no action, the tap only closes the dialog.
 */
package extensions

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import bindings.GlobalBindingContext
import navigation.NavigationListener
import tv.accedo.one.core.model.OneAction

/** A dialog with the dictionary's texts of [titleKey] and [messageKey]; its one button performs [positiveAction]. */
fun Fragment.showSimpleDialog(titleKey: String, messageKey: String, buttonKey: String, positiveAction: OneAction? = null) {
    // requireContext throws when the fragment is detached, and the click handler calls it and
    // findNavController again, so these must still hold at tap time.
    AlertDialog.Builder(requireContext())
        .setTitle(GlobalBindingContext.translate(titleKey))
        .setMessage(GlobalBindingContext.translate(messageKey))
        .setPositiveButton(GlobalBindingContext.translate(buttonKey)) { _, _ ->
            positiveAction?.let { NavigationListener(requireContext(), findNavController()).handleAction(it) }
        }
        .show()
}
