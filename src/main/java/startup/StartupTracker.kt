package startup

import android.app.Activity
import de.telbevex.android.app2.view.AMSApp

/** Counts the start of the app's main screen in the audience measurement. */
object StartupTracker {
    fun trackStart(activity: Activity) = AMSApp.measurement.trackStart()
}
