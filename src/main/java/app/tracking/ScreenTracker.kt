package app.tracking

import de.telbevex.android.app2.view.AMSApp

/** Counts a screen view in the audience measurement; the screens call it under three names. */
object ScreenTracker {
    fun track(screen: String) = AMSApp.measurement.trackScreen(screen)
    fun trackScreen(screen: String) = track(screen)
    fun TrackScreen(screen: String) = track(screen)
}
