/*
 * Context extensions that run an action only once a system permission allows it. One checks exact
 * alarms on Android 12 and later, the other full-screen notifications on Android 14 and later. On
 * older versions, or when the permission is granted, the action runs at once. Otherwise a dialog
 * offers to open the matching settings screen.
 */
package de.telbevex.android.app2.view.alarm

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AlertDialog
import de.telbevex.android.app2.R
import util.AlarmSettingsIntents

fun Context.checkExactAlarmPermissionsAndDo(action: () -> Unit) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // canScheduleExactAlarms exists only from API 31, hence the version guard above it.
        val notExactAlarmsAllowed = !(this.getSystemService(Context.ALARM_SERVICE) as AlarmManager).canScheduleExactAlarms()
        if (notExactAlarmsAllowed) {
            // When permission is missing, neither button runs the action, so the caller gets
            // nothing done until the user grants it and triggers the action again.
            AlertDialog.Builder(this)
                .setTitle(R.string.alarm_setup_permission_missing_title)
                .setMessage(R.string.alarm_setup_permission_missing_message)
                .setNegativeButton(R.string.cancel_button, null)
                .setPositiveButton(R.string.app_alert_button) { di, _ -> openExactAlarmSettings(di) }
                .show()
        } else {
            action()
        }
    } else {
        action()
    }
}

/**
 * The dialog argument is not used; the dialog closes on its own after a button click.
 */
private fun Context.openExactAlarmSettings(di: DialogInterface) = startActivity(AlarmSettingsIntents.exactAlarm(this))

@RequiresApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
fun Context.checkFullScreenAlarmAllowed(action: () -> Unit) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        val notFullScreenAlarms = !(this.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).canUseFullScreenIntent()
        if (notFullScreenAlarms) {
            AlertDialog.Builder(this)
                .setTitle("Permission is needed")
                .setMessage("To properly show alarm application needs additional granted permission. Please navigate to settings and allow full screen notifications for the application")
                .setNegativeButton("Ignore") { di, _ -> action() }
                .setPositiveButton(R.string.app_alert_button) { di, _ -> openFullScreenSettings(di) }
                .show()
        } else {
            action()
        }
    } else {
        action()
    }
}

@RequiresApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
private fun Context.openFullScreenSettings(di: DialogInterface) = startActivity(AlarmSettingsIntents.fullScreen(this))
