package utils

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.ColorRes
import androidx.annotation.LayoutRes
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import tv.accedo.one.app.OneApplication

/**
 * View helpers shared by the app's views and screens.
 */
object ViewUtils {

    /**
     * With a parent given, its layout params are applied even when not attaching, so the root's
     * size attributes take effect.
     */
    @JvmStatic
    fun inflate(context: Context, @LayoutRes layout: Int, parent: ViewGroup?, attachToRoot: Boolean): View =
        LayoutInflater.from(context).inflate(layout, parent, attachToRoot)

    /** The colour of [colorRes] in the theme of [view]'s context. */
    @JvmStatic
    fun getColor(view: View, @ColorRes colorRes: Int): Int = ContextCompat.getColor(view.context, colorRes)

    /** The colour of [colorRes] (as [getColor]) at [alpha] opacity, from 0 to 1. */
    @JvmStatic
    fun resolveColor(view: View, @ColorRes colorRes: Int, alpha: Float): Int =
        (getColor(view, colorRes) and 0xFFFFFF) or ((alpha * 255).toInt() shl 24)

    /** A television: the TV UI mode or the leanback feature. */
    @JvmStatic
    fun isTv(context: Context?): Boolean {
        // A null context is never a TV.
        context ?: return false
        // The service may be missing; then only the leanback feature decides.
        val uiMode = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        return uiMode?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
    }

    /** The id of the drawable named [name], or 0 when there is none. */
    @JvmStatic
    fun getDrawableId(context: Context, name: String): Int =
        context.resources.getIdentifier(name, "drawable", context.packageName)

    /** A tablet: a screen of 600 dp or more on its short side, like the layouts of `sw600dp`. */
    @JvmStatic
    fun isTablet(context: Context?): Boolean = context != null && context.resources.configuration.smallestScreenWidthDp >= 600

    /**
     * Decided by the manufacturer alone; the context is not read.
     */
    @JvmStatic
    fun isAmazonDevice(context: Context): Boolean = Build.MANUFACTURER.equals("Amazon", ignoreCase = true)

    /** An Amazon Fire TV: its models are named AFT…. */
    @JvmStatic
    fun isFireTv(context: Context): Boolean = isAmazonDevice(context) && Build.MODEL.startsWith("AFT")

    /** Installed from the Amazon Appstore. */
    @JvmStatic
    fun isAppstoreInstall(context: Context): Boolean =
        context.packageManager.getInstallerPackageName(context.packageName) == "com.amazon.venezia"

    /** The type of the active network ("WIFI", "MOBILE", …), or "NONE". */
    @JvmStatic
    fun getNetworkType(context: Context): String =
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.typeName ?: "NONE"

    /** Whether an activity of the app is started. */
    @JvmStatic
    fun isAppInForeground(context: Context): Boolean =
        OneApplication.applicationState().value?.isAtLeast(Lifecycle.State.STARTED) == true

    /**
     * Truncates: at density 1.5, 1 dp gives 1 px and 3 dp gives 4.
     */
    @JvmStatic
    fun dpToPx(context: Context, dp: Int): Int = (dp * context.resources.displayMetrics.density).toInt()

    /**
     * The same as getColor, for a context instead of a view.
     */
    @JvmStatic
    fun getColorCompat(context: Context, @ColorRes colorRes: Int): Int = ContextCompat.getColor(context, colorRes)

    /** The drawable resource named [name], or null when there is none. */
    @JvmStatic
    fun getDrawableByName(context: Context, name: String): Drawable? {
        // getIdentifier returns 0 for an unknown name, hence the null.
        val id = context.resources.getIdentifier(name, "drawable", context.packageName)
        return if (id == 0) null else ContextCompat.getDrawable(context, id)
    }

    /**
     * The kind of screen that picks a page's template: "tv" on a television, else "portrait" or
     * "landscape" after the screen's orientation.
     */
    @JvmStatic
    fun getOrientation(context: Context): String = when {
        // TV is checked before orientation, so a TV in landscape still gets "tv".
        isTv(context) -> "tv"
        context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE -> "landscape"
        else -> "portrait"
    }
}
