package app.consent

import android.util.Log

/**
 * The app's log: messages and caught errors go to the system log under the tag "AMS".
 */
object Logger {
    private const val TAG = "AMS"

    /** Java callers reach the log as Logger.instance. */
    @JvmField
    val instance = this

    fun log(message: String) {
        Log.i(TAG, message)
    }

    fun info(message: String) {
        Log.i(TAG, message)
    }

    fun error(error: Throwable) {
        Log.e(TAG, error.message, error)
    }

    fun log(error: Throwable) = error(error)

    fun logError(error: Throwable) = error(error)

    fun logException(error: Throwable) = error(error)

    fun report(error: Throwable) = error(error)
}
