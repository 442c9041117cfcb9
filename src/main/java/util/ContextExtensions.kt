package util

import android.content.Context
import android.content.pm.ApplicationInfo

/** Whether the app was built debuggable. */
fun Context.isDebuggable(): Boolean = (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
