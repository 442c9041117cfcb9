package extensions

import android.app.Activity
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import bindings.GlobalBindingContext
import kl.Result
import kotlinx.coroutines.CoroutineScope
import ol.ConfigRepository
import state.LoadResult
import tv.accedo.one.app.MainActivity
import tv.accedo.one.app.dialogs.OneBannerDialogFragment

/** Tells the launcher that the first content is on screen (or has failed), so its splash can go. */
fun Activity.markContentLoaded() {
    (this as? MainActivity)?.onContentLoaded()
}

/**
 * Shows that loading failed with [failure], in a banner with the dictionary's message. The
 * dictionary is the one that [configRepository] loaded.
 */
fun Fragment.showError(@Suppress("UNUSED_PARAMETER") configRepository: ConfigRepository, failure: LoadResult.Failure) {
    // Showing a dialog fragment after state is saved throws IllegalStateException, and an
    // unattached fragment has no manager. In both cases the banner is dropped.
    if (!isAdded || parentFragmentManager.isStateSaved) return
    // The error code appears only in the fallback text. The dictionary's message, when present, is
    // shown without it.
    val message = GlobalBindingContext.translate("error.generic.message", "Something went wrong (${failure.errorCode}).")
    OneBannerDialogFragment.newInstance(message, OneBannerDialogFragment.BannerType.Info).show(parentFragmentManager, ERROR_TAG)
}

/** Shows that a request failed with [error], as for a page. */
fun Fragment.showError(configRepository: ConfigRepository, error: Result.Error<*>) =
    showError(configRepository, LoadResult.Failure(error.errorCode, error.error))

/** The scope of the lifecycle that owns this view, or null while the view has none. */
fun View.findLifecycleScope(): CoroutineScope? = findViewTreeLifecycleOwner()?.lifecycleScope

/**
 * One tag shared by every error banner shown from here.
 */
private const val ERROR_TAG = "error"
