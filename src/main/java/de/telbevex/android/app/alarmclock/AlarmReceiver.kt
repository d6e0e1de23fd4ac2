package de.telbevex.android.app.alarmclock

import util.PendingIntentFactory
import util.UriChecker
import app.consent.Logger
import android.app.KeyguardManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import de.telbevex.android.app2.view.AMSApp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import notification.NotificationDismisser
import de.telbevex.android.app2.R

class AlarmReceiver : BroadcastReceiver() {

    private var dateFormat: SimpleDateFormat = SimpleDateFormat("HH:mm:ss dd-MM-yyyy", Locale.getDefault())

    /**
     * Launch the alarm alert, either as AlarmAlertFullScreen or as AlarmAlert.
     * @param context application context
     * @param alarm Alarm details from calling intent
     * @param fullscreen Choose which Activity to put on the screen
     */

    private fun startAlertActivity(context: Context, alarm: Alarm, fullscreen: Boolean) {
        val intent: Intent = if (fullscreen) {
            AlarmAlertFullScreen.createIntent(context, alarm)
        } else {
            AlarmAlert.createIntent(context, alarm)
        }

        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_USER_ACTION or Intent.FLAG_ACTIVITY_CLEAR_TOP
        // From Android 10 on, the alert is shown as a notification with a full-screen intent
        // instead of being started directly from the receiver.
        if (isAndroidQOrLater) {
            showAlarmNotification(context, intent, alarm)
        } else {
            context.startActivity(intent)
        }

    }

    /**
     * Shows the alarm as a notification with a full-screen intent.
     * Used from Android 10 (Q) on instead of starting the Activity directly.
     */
    private fun showAlarmNotification(context: Context, intent: Intent?, alarm: Alarm?) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?

        // Android 8 and higher needs a Notification Channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
            // Creating a channel that already exists does not reset its importance or sound, so
            // calling this on every alarm is harmless.
            val channel = NotificationChannel(CHANNEL_ID, context.getString(R.string.alarm_alert_channel), NotificationManager.IMPORTANCE_MAX)
            // The channel itself is silent; alarm audio comes from the AlarmKlaxonService start.
            channel.setSound(null, null)
            notificationManager.createNotificationChannel(channel)
        }

        val builder = NotificationCompat.Builder(context, CHANNEL_ID).run {
            setSmallIcon(R.drawable.ic_notification)
            setChannelId(CHANNEL_ID)
            setContentTitle(context.getString(R.string.lbl_alarm_notification))
            setPriority(NotificationCompat.PRIORITY_MAX)
            setCategory(NotificationCompat.CATEGORY_ALARM)
            setOngoing(true)
            setAutoCancel(true)
        }
        if (alarm != null) {
            builder.setContentText(alarm.describe(context))
        }

        if (intent != null && notificationManager != null) {
            // each alarm replaces the extras of the one before
            var pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Android 12 and later require an explicit mutability flag on PendingIntents.
                pendingIntentFlags = pendingIntentFlags or PendingIntent.FLAG_IMMUTABLE
            }
            // Main activity for the notification
            val mainActivityPendingIntent = PendingIntent.getActivity(context, 433, intent, pendingIntentFlags)
            // Dismiss the alarm
            val dismissIntent: Intent = AlarmKlaxonService.createActionIntent(context, alarm, "dismiss_all")
            val dismissPendingIntent: PendingIntent = PendingIntentFactory.create(context, 987, dismissIntent, pendingIntentFlags)
            // Snooze intent
            val snoozeIntent: Intent = AlarmKlaxonService.createActionIntent(context, alarm, "snooze")
            val snoozePendingIntent: PendingIntent = PendingIntentFactory.create(context, 876, snoozeIntent, pendingIntentFlags)

            builder.setContentIntent(mainActivityPendingIntent)
            // On Android 14 the user can revoke full-screen intents. Without that permission the
            // alert appears only as a normal notification.
            if (canShowFullScreen(notificationManager)) {
                builder.setFullScreenIntent(mainActivityPendingIntent, true)
            }
            // The snooze action is offered only when the full-screen alert is unavailable.
            if (!AlarmAlertFullScreen.isAvailable(context)) {
                builder.addAction(0, context.getString(R.string.lbl_snooze), snoozePendingIntent)
            }
            builder.addAction(0, context.getString(R.string.lbl_dismiss), dismissPendingIntent)
        }
        if (notificationManager != null) {
            // A fixed id means a new alarm replaces any alarm notification still showing.
            notificationManager.notify(543, builder.build())
        }
    }

    // Check to see if the notification can use the "Full screen" feature of Android 14+
    private fun canShowFullScreen(notificationManager: NotificationManager): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            notificationManager.canUseFullScreenIntent()
        } else {
            true // versions before Android 14 always can show alarms
        }
    }

    private fun logAlarmTime(alarm: Alarm?) {
        if (alarm == null) {
            return
        }
        val date = Date(alarm.time)
        val timeString = dateFormat.format(date)
    }

    private val handler = Handler(Looper.getMainLooper())

    fun handleAlarmAlert(context: Context, alarm: Alarm) {


        // An alarm with a radio stream checks the streams before choosing what to play
        val radioUri: String? = alarm.radioUri
        if (radioUri != null) {
            // goAsync keeps the broadcast alive after onReceive returns while the stream checks
            // run. The finally block calls finish() even if a check or a service start throws, so
            // the pending result is never left open.
            val pendingResult = goAsync()
            CoroutineScope(Dispatchers.Main).launch {
                try {
                    // Compute on a background thread (I/O)
                    val radioStreamAvailable = withContext(Dispatchers.IO) {
                        UriChecker.isAccessible(context, alarm.radioUri)
                    }
                    // news stream
                    val newsStreamAvailable = withContext(Dispatchers.IO) {
                        val newsUri = alarm.newsUri
                        (newsUri != null) && UriChecker.isAccessible(context, newsUri)
                    }

                    Logger.instance.info("AlarmKlaxonService.RunNetworkTask:onPostExecute: radioStreamAvailable == $radioStreamAvailable")
                    // An unreachable news stream is cleared from the alarm so later playback does
                    // not try it. A missing newsUri counts as unavailable.
                    if (!newsStreamAvailable) {
                        alarm.newsUri = null
                    }

                    if (radioStreamAvailable) {
                        sendPlayRadioAction(context, alarm)
                    } else {
                        sendPlayRingtoneAction(context, alarm)
                    }
                    postAlarmUi(context, alarm)
                } finally {
                    pendingResult.finish()
                }
            }
            // Returning here stops the ringtone path below from also starting. Sound and UI for
            // radio alarms come only from the coroutine.
            return
        }

        sendPlayRingtoneAction(context, alarm)
        postAlarmUi(context, alarm)
    }

    private fun sendPlayRadioAction(context: Context, alarm: Alarm) {
        val playRadio: Intent = AlarmKlaxonService.createActionIntent(context, alarm, "play_radio")
        Logger.instance.info("AlarmKlaxonService.startForegroundService: from AlarmReceiver.sendPlayRadioAction")
        ContextCompat.startForegroundService(context, playRadio)
    }

    private fun sendPlayRingtoneAction(context: Context, alarm: Alarm) {
        val playRingtone: Intent = AlarmKlaxonService.createActionIntent(context, alarm, "play")
        Logger.instance.info("AlarmKlaxonService.startForegroundService: from AlarmReceiver.sendPlayRingtoneAction")
        ContextCompat.startForegroundService(context, playRingtone)
    }

    private val isAndroidQOrLater: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    /**
     * Post a delayed runnable that launches the alarm user interface
     * @param context the application context
     * @param alarm the alarm to launch the UI containing
     */
    private fun postAlarmUi(context: Context, alarm: Alarm) {
        // The UI starts one second after the sound, on the main looper.
        handler.postDelayed(Runnable { launchAlarmUi(context, alarm) }, 1000)
    }

    /**
     * Launch the user interface for the alarm depending on the state of the device
     * @param context the application context
     * @param alarm the alarm to load
     */
    private fun launchAlarmUi(context: Context, alarm: Alarm) {
        val powerManager: PowerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val keyguard: KeyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        val isScreenOn: Boolean = powerManager.isInteractive
        val isKeyguardActive = keyguard.isKeyguardLocked
        // If the screen is off or the keyguard is locked, the full-screen variant is used.
        if (!isScreenOn || isKeyguardActive) {
            // If the screen is off or locked, then launch the full screen alert
            startAlertActivity(context, alarm, true /* full screen */)
        } else {
            // If the screen is on, then launch the AlarmAlert activity as a regular activity.
            if (AMSApp.hasActivities) {
                startAlertActivity(context, alarm,  /* full screen */false)
            } else {
                startAlertActivity(context, alarm,  /* full screen */false)
            }
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The parcelable extra is read for every action. For ALARM_ALERT it is replaced by the
        // copy unpacked from the raw byte extra.
        var result: Alarm? = IntentCompat.getParcelableExtra(intent, "de.innomos.alarmclock.intent.extra.alarm", Alarm::class.java)

        val action = intent.action
        when (action) {
            "de.innomos.alarmclock.ALARM_ALERT" ->         // intent-based alarm
                {
                    result = getAlarmFromIntent(intent)
                    if (result == null) {
                        return
                    }

                    // An alarm deleted after it was scheduled still fires its broadcast, so it is
                    // checked against storage first.
                    if (AlarmRepository.findAlarm(context, result.id) == null) {
                        Logger.instance.error(RuntimeException("Alarm cannot be found in database, ignoring"))
                        return
                    }

                    val alarmTime: Long = result.time
                    val currentTime: Long = System.currentTimeMillis()
                    val sixtySeconds: Long = (60 * 1000).toLong()
                    // Alarms delivered more than 60 s late are dropped silently. For example, an
                    // alarm for 07:00:00 that arrives at 07:01:05 is 65 s late and is ignored; one
                    // arriving at 07:00:59 still rings.
                    if (currentTime > alarmTime + sixtySeconds) {
                        return
                    }

                    NotificationDismisser.dismiss(context)
                    // The scheduled time is read before the alarm is updated, and cleared only
                    // afterwards.
                    val scheduledTime: Long = AlarmRepository.getScheduledTime(context, result.id)

                    // Disable the alarm if it's non-repeating.
                    if (!result.schedule.isRepeating()) {
                        AlarmRepository.updateEnabled(context, result.id, false)
                    } else {
                        AlarmRepository.setSnoozeActive(context, true)
                    }
                    AlarmRepository.clearScheduled(context, scheduledTime)

                    handleAlarmAlert(context, result)
                }

            "snow_alarm" ->          // disabled
                Logger.instance.error(IllegalStateException("firing SNOW_ALARM, which is not supported any more"))
            "de.innomos.alarmclock.alarm_killed" -> return
            "de.innomos.alarmclock.cancel_snooze" -> {
                AlarmRepository.setSnoozeState(context, -1, -1, 0)
                return
            }
        }

        logAlarmTime(result)
    }

    companion object {
        private val TAG: String = AlarmReceiver::class.java.simpleName
        private val CHANNEL_ID = "de.telbevex.android.herford_" + TAG

        fun getAlarmFromIntent(intent: Intent): Alarm? {
            val packed = intent.getByteArrayExtra("de.innomos.alarmclock.intent.extra.alarm_raw")
            return if (packed != null) {
                val parcel: Parcel = Parcel.obtain()
                parcel.unmarshall(packed, 0, packed.size)
                // unmarshall leaves the read position at the end of the data, so it must be
                // rewound before createFromParcel. The parcel is recycled only after the Alarm has
                // been built from it.
                parcel.setDataPosition(0)
                val alarm: Alarm = Alarm.CREATOR.createFromParcel(parcel)
                parcel.recycle()
                alarm
            } else null
        }
    }
}
