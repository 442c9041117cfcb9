package tv.accedo.one.app.playback.features

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import bindings.GlobalBindingContext
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import ol.ConfigRepository
import tv.accedo.one.core.model.config.playbackFeature

/**
 * Are you still watching: after the feature's `maxItems` (default 3) next items in a row, the
 * user is asked before the next one plays.
 */
class StillWatching(private val configRepository: ConfigRepository, private val parent: Fragment) {

    suspend fun isAllowedToContinue(): Boolean {
        val feature = configRepository.config.features.playbackFeature("stillWatching") ?: return true
        // A missing or non-numeric maxItems gives 3.
        val max = feature.configuration["maxItems"]?.toString()?.toIntOrNull() ?: 3
        // With max 3, calls 1 and 2 return true, and call 3 resets the count and asks the user.
        if (++itemsInARow < max) return true
        itemsInARow = 0
        // The dialog cannot be cancelled, so the call resumes only by a button or ends by
        // cancellation.
        return suspendCancellableCoroutine { continuation ->
            val dialog = AlertDialog.Builder(parent.requireContext())
                .setMessage(GlobalBindingContext.translate("player.stillWatching.message", "Are you still watching?"))
                .setPositiveButton(GlobalBindingContext.translate("player.stillWatching.continue", "Continue")) { _, _ -> continuation.resume(true) }
                .setNegativeButton(GlobalBindingContext.translate("player.stillWatching.stop", "Stop")) { _, _ -> continuation.resume(false) }
                .setCancelable(false)
                .show()
            // A cancelled caller dismisses the dialog, so no button can resume it later.
            continuation.invokeOnCancellation { dialog.dismiss() }
        }
    }

    private companion object {
        /** Next items played in a row, across the player's fragments. */
        var itemsInARow = 0
    }
}
