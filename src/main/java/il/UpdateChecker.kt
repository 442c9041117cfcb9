package il

import android.content.Context
import tv.accedo.one.core.model.config.ForceUpdateFeature

/** Compares the installed version with the minimum version that the config asks for. */
object UpdateChecker {
    fun requiresUpdate(feature: ForceUpdateFeature, context: Context): Boolean {
        // A package without a version name reads as "", which compares as 0, so any minimum above
        // 0 requires an update.
        val installed = context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
        return compare(installed, feature.minimumVersion) < 0
    }

    /** Compares dotted versions part by part, numerically; a missing part counts as 0. */
    private fun compare(a: String, b: String): Int {
        // A part that is not a plain number counts as 0: "2.1-beta" reads as 2, 0.
        val left = a.split('.').map { it.toIntOrNull() ?: 0 }
        val right = b.split('.').map { it.toIntOrNull() ?: 0 }
        // Numeric, not textual: 1.10 against 1.9 gives 10 - 9 = 1, the newer one. 1.2 and 1.2.0
        // are equal.
        for (i in 0 until maxOf(left.size, right.size)) {
            val diff = left.getOrElse(i) { 0 } - right.getOrElse(i) { 0 }
            if (diff != 0) return diff
        }
        return 0
    }
}
