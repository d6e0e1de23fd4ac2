package de.telbevex.android.app2.view.common

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.onesignal.OneSignal
import de.telbevex.android.app2.view.AMSApp

/**
 * The base of the app's activities: registers each with AMSApp while it exists, and holds the
 * permission and notification steps of the start-up flow.
 */
open class BaseActivity : AppCompatActivity() {

    /** What the app remembers about the user's start-up answers. */
    class AppPreferences(private val context: Context) {
        private val prefs = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)

        fun isInformed() = prefs.getBoolean("informed", false)

        fun markInformed(informed: Boolean) = prefs.edit().putBoolean("informed", informed).apply()

        /** True when this install replaced an earlier version of the app (an update, not a first install). */
        fun hasUpdate(): Boolean {
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            return info.lastUpdateTime > info.firstInstallTime
        }
    }

    fun appPreferences() = AppPreferences(this)

    /** The permissions the app's features use: the device location for traffic. */
    private val featurePermissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    /** True when all are granted; otherwise asks for the missing ones when [request] is set. */
    fun checkPermissions(request: Boolean): Boolean {
        val missing = featurePermissions.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty() && request) ActivityCompat.requestPermissions(this, missing.toTypedArray(), LOCATION_REQUEST)
        return missing.isEmpty()
    }

    /** Asks for the notification permission (API 33+); the answer comes to onRequestPermissionsResult with [requestCode]. */
    fun requestPermission(requestCode: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), requestCode)
        }
    }

    /** Subscribes the device to the station's push messages, or unsubscribes it. */
    fun setNotificationsEnabled(enabled: Boolean) {
        val subscription = OneSignal.User.pushSubscription
        if (enabled) subscription.optIn() else subscription.optOut()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AMSApp.addActivity(this)
    }

    override fun onDestroy() {
        AMSApp.removeActivity(this)
        super.onDestroy()
    }

    companion object {
        private const val LOCATION_REQUEST = 1004

        @JvmStatic
        fun isPermissionGranted(context: Context) = NotificationManagerCompat.from(context).areNotificationsEnabled()
    }
}
