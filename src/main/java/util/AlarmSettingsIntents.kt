package util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

/** The system settings pages where the user allows the alarm clock's exact alarms and full-screen alerts. */
object AlarmSettingsIntents {
    fun exactAlarm(context: Context) =
        Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + context.packageName))

    fun fullScreen(context: Context) =
        Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, Uri.parse("package:" + context.packageName))
}
