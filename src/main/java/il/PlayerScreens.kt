package il

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/** Brings the activity back from picture-in-picture to full screen (so that a dialog can show). */
fun FragmentActivity.leavePictureInPicture() {
    // REORDER_TO_FRONT brings the existing instance of this activity forward, with the same
    // extras, instead of starting a new one.
    startActivity(Intent(this, javaClass).putExtras(intent).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
}

/**
 * isInPictureInPictureMode exists from API 24 (N). A detached fragment counts as not in
 * picture-in-picture.
 */
fun Fragment.isInPipMode(): Boolean =
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity?.isInPictureInPictureMode == true

/** A tablet or TV sized screen: 600 dp or more on its shortest side. */
val Context.isLargeScreen: Boolean get() = resources.configuration.smallestScreenWidthDp >= 600

fun Context.isRunningOnTv(): Boolean = utils.ViewUtils.isTv(this)
