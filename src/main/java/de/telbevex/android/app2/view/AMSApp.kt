/*
 * Application subclass that stores itself as a process-wide instance when constructed. In onCreate
 * it sets up audience measurement, location, crash reporting with collection off, consent, push
 * messaging with location sharing off, and a one-time alarm cleanup. The companion holds that
 * instance, the shared measurement and a weak set of live activities that screens add and remove.
 */
package de.telbevex.android.app2.view

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import storage.AlarmStore
import app.consent.UsercentricsHelper
import location.LocationRepository
import measurement.Measurement
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.FirebaseApp
import com.onesignal.OneSignal
import de.telbevex.android.app2.R
import java.util.WeakHashMap

class AMSApp : Application() {

    lateinit var locationRepo: LocationRepository

    /** Whether the old version's player service plays (its screens follow it). */
    var isPlaying = false

    init {
        // Because the instance is set in the constructor, app can return it before onCreate runs,
        // but members set up in onCreate are not ready until then.
        instance = this
    }

    override fun onCreate() {
        super.onCreate()

        // measurement is a companion lateinit, so logIVWEvent and any other user throws if called
        // before this line has run.
        measurement = Measurement(this)

        locationRepo = LocationRepository(this)

        // Firebase is initialized before Crashlytics is fetched from it.
        FirebaseApp.initializeApp(this)
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false)
        UsercentricsHelper.initialize(this)

        OneSignal.initWithContext(this, getString(R.string.one_signal_app_id))
        OneSignal.Location.isShared = false

        scheduleSnowAndIceAlarmCleanup()
    }

    /** A screen view of the old version's screens, counted by the audience measurement. */
    fun logIVWEvent(category: String) = measurement.trackScreen(category)

    fun scheduleSnowAndIceAlarmCleanup() {
        val sharedPreferences = getSharedPreferences(packageName, MODE_PRIVATE)

        // The flag in the package-named preferences file makes the cleanup run once per install.
        // It is written only after cleanUp returns, so a throwing cleanUp leaves it false and the
        // cleanup runs again on the next launch.
        if (!sharedPreferences.getBoolean("snow_and_ice_alarms_deleted", false)) {
            AlarmStore(this).cleanUp()
            sharedPreferences.edit()
                .putBoolean("snow_and_ice_alarms_deleted", true)
                .apply()
        }
    }

    companion object {

        @Volatile
        private var instance: AMSApp? = null

        @JvmStatic
        val app: AMSApp
            get() {
                // If no instance exists yet, this constructs one whose init block stores itself,
                // and the non-null assertion below relies on that.
                if (instance == null) {
                    synchronized(AMSApp::class.java) {
                        if (instance == null) {
                            AMSApp()
                        }
                    }
                }
                return instance!!
            }

        val hasActivities get() = activities.isNotEmpty()

        fun addActivity(activity: Activity) {
            activities[activity] = null
        }

        fun removeActivity(activity: Activity) {
            activities.remove(activity)
        }

        @Volatile
        @SuppressLint("StaticFieldLeak")
        lateinit var measurement: Measurement

        /**
         * Weak keys let finished activities be collected even if removeActivity is never called.
         * Values are always null, so the map works as a set that hasActivities checks.
         */
        private val activities = WeakHashMap<Activity, Any?>()
    }
}
