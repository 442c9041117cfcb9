/*
 * Writes the app's log lines through Android's Log under one fixed tag, with one method for each
 * level from verbose to error. The warn and error forms can also carry a throwable, whose stack
 * trace is logged with the line.
 */
package logging

import android.util.Log

/**
 * The app's logger: one tag, one method per level.
 */
object Logger {
    private const val TAG = "OneApp"

    @JvmStatic
    fun verbose(message: String) {
        Log.v(TAG, message)
    }

    @JvmStatic
    fun debug(message: String) {
        Log.d(TAG, message)
    }

    @JvmStatic
    fun info(message: String) {
        Log.i(TAG, message)
    }

    @JvmStatic
    @JvmOverloads
    fun warn(throwable: Throwable?, message: String = throwable?.message.orEmpty()) {
        Log.w(TAG, message, throwable)
    }

    @JvmStatic
    fun warn(message: String) {
        Log.w(TAG, message)
    }

    @JvmStatic
    @JvmOverloads
    fun error(throwable: Throwable?, message: String = throwable?.message.orEmpty()) {
        Log.e(TAG, message, throwable)
    }

    @JvmStatic
    fun error(message: String) {
        Log.e(TAG, message)
    }
}
