package il

import android.content.Context
import android.os.Build
import java.io.File

/** Detects a rooted device: a test-keys build or an `su` binary on the usual paths. */
object RootDetector {
    /**
     * Only the files' existence is checked. None of them is run.
     */
    private val suPaths = listOf("/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/su", "/system/bin/.ext/su", "/data/local/xbin/su", "/data/local/bin/su")

    /**
     * A null Build.TAGS counts as a build without test-keys.
     */
    fun isRooted(context: Context): Boolean =
        Build.TAGS?.contains("test-keys") == true || suPaths.any { File(it).exists() }
}
