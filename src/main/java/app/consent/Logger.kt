package app.consent

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * The app's log: messages become Crashlytics breadcrumbs, throwables non-fatal reports (Crashlytics
 * sends them only while its collection is on, i.e. after consent). Both also go to the system log.
 * Callers use several names for the two jobs; Java reaches it as `Logger.instance`.
 */
object Logger {
    private const val TAG = "AMS"

    @JvmField
    val instance = this

    fun log(message: String) {
        Log.i(TAG, message)
        FirebaseCrashlytics.getInstance().log(message)
    }

    fun info(message: String) = log(message)

    fun log(error: Throwable) {
        Log.e(TAG, error.message, error)
        FirebaseCrashlytics.getInstance().recordException(error)
    }

    fun report(error: Throwable) = log(error)
    fun logException(error: Throwable) = log(error)
    fun logError(error: Throwable) = log(error)
    fun error(error: Throwable) = log(error)
}
