package lj

import android.content.Context
import android.content.Intent

/**
 * Throws when the package declares no launcher activity.
 */
object RestartIntents {
    /** Starts the app's launcher activity in a new task, in place of the app's current one. */
    fun create(context: Context): Intent =
        Intent.makeRestartActivityTask(context.packageManager.getLaunchIntentForPackage(context.packageName)!!.component)
}
