/*
 * Shows the alarm popup over the lock screen and turns the user's button choices into commands for
 * AlarmKlaxonService. onCreate and onNewIntent take the alarm from an intent extra, and it must be
 * present, since later steps read mAlarm without checks. The screen content lives in Compose state
 * fields that the popup reads when initLayout builds it, so a label or time update redraws it. The
 * activity ends either through a button, which also cancels the alarm's notification, or through
 * an alarm-killed broadcast for the same alarm id, which leaves the notification alone.
 */
package de.telbevex.android.app.alarmclock

import app.alarm.AlarmPopupScreen
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.view.Window
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import de.telbevex.android.app2.view.main.MainActivity
import app.consent.Logger
import ui.AppScaffold
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

open class AlarmAlertFullScreen : FragmentActivity() {
    companion object {
        private val TAG = AlarmAlertFullScreen::class.java.simpleName

        /**
         * The limit is reached once the stored snooze count is 4 or more. A count of 3 gives 5,
         * which is below 6, while a count of 4 gives 6.
         */
        fun isSnoozeLimitReached(context: Context): Boolean {
            val snoozeCount = AlarmRepository.getSnoozeCount(context)
            return snoozeCount + 2 >= 6
        }

        /** Whether the alert can come up full screen (Android 14 lets the user forbid it). */
        fun isAvailable(context: Context) = Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ||
            context.getSystemService(NotificationManager::class.java)!!.canUseFullScreenIntent()

        fun createIntent(context: Context, alarm: Alarm) =
            Intent(context, AlarmAlertFullScreen::class.java)
                .apply {
                    putExtra("de.innomos.alarmclock.intent.extra.alarm", alarm)
                }

        /**
         * Adds a screen_off flag to the same alarm extra that createIntent uses; AlarmAlert starts
         * this intent when it hands over.
         */
        @JvmStatic
        fun createScreenOffIntent(context: Context, alarm: Alarm) =
            Intent(context, AlarmAlertFullScreen::class.java)
                .apply {
                    putExtra("de.innomos.alarmclock.intent.extra.alarm", alarm)
                    putExtra("screen_off", true)
                }
    }

    /**
     * onDismissClicked uses this choice to decide whether the radio is dismissed along with the
     * klaxon; only OK skips the radio.
     */
    enum class DismissChoice {
        CLOSE,
        CLOSE_SNOW_ALARM,
        OK
    }

    private val activeState = mutableStateOf(true)
    private val visibleState = mutableStateOf(true)
    /**
     * Starts as CLOSE, so by default a dismiss sends both the radio dismiss and the klaxon
     * dismiss.
     */
    private val dismissChoiceState = mutableStateOf(DismissChoice.CLOSE)
    /**
     * Formats the hour and minute in 24-hour form. The time is only formatted when initLayout
     * runs, so the popup shows the time of the last create or resume, not a ticking clock.
     */
    private val dateFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
    lateinit var mAlarm: Alarm
    private val timeState = mutableStateOf("")
    private val labelState = mutableStateOf<String?>(null)
    private var volumeSetting = 0
    private var currentWindow: android.view.Window? = null

    private val volumeButtonKey = "volume_button_setting"
    private val mAlarmKilledReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val alarm = IntentCompat.getParcelableExtra(intent, "de.innomos.alarmclock.intent.extra.alarm", Alarm::class.java)

            // The killed alarm must match by id. mAlarm is already set here, because onCreate
            // registers this receiver only after assigning it.
            if (alarm != null && mAlarm.id == alarm.id) {
                // Passing true skips cancelling the notification and only closes the popup.
                finishAndCancelNotification(true)
            }
        }
    }

    fun sendDismissRadio() {
        val i = AlarmKlaxonService.createActionIntent(this, mAlarm, "dismiss_radio")
        Logger.info("AlarmKlaxonService.startForegroundService: from AlarmAlertFullScreen.sendDismissRadio")
        ContextCompat.startForegroundService(this, i)
    }

    fun sendSnooze() {
        val i = AlarmKlaxonService.createActionIntent(this, mAlarm, "snooze")
        Logger.info("AlarmKlaxonService.startForegroundService: from AlarmAlertFullScreen.sendSnooze")
        ContextCompat.startForegroundService(this, i)
    }

    /**
     * Sets alarm label
     */
    private fun setLabel(label: String) {
        labelState.value = label
    }

    /**
     * Sets time
     */
    private fun setTime(time: String) {
        timeState.value = time
    }

    /**
     * Updates view with alarm data.
     */
    private fun updateLabel(alarm: Alarm?) {
        setLabel(alarm!!.getLabelOrDefault(this))
    }

    private fun finishAndCancelNotification(killed: Boolean) {
        if (!killed) {
            val mgr = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            // Cancels the notification that was posted under the alarm's id.
            mgr.cancel(mAlarm.id)
        }

        finish()
    }

    private fun getLabel(): String? {
        return labelState.value
    }

    public override fun onCreate(icicle: Bundle?) {
        super.onCreate(icicle)

        // Throws if the launching intent carries no alarm; everything below reads mAlarm.
        mAlarm = IntentCompat.getParcelableExtra(intent, "de.innomos.alarmclock.intent.extra.alarm", Alarm::class.java)!!

        // Get the volume/camera button behavior setting
        val volumeButtonSetting = PreferenceManager.getDefaultSharedPreferences(this).getString(volumeButtonKey, "0")!!

        // parseInt throws on a stored value that is not a number, while a missing key falls back
        // to 0.
        volumeSetting = Integer.parseInt(volumeButtonSetting)

        // Must run before setContent adds any content, or the window feature request throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // From Android 8.1 on, activity attributes replace the window flags. Older versions get
        // the flags instead, and these include keeping the screen on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)

            val keyguardManager = getSystemService(android.content.Context.KEYGUARD_SERVICE) as android.app.KeyguardManager
            keyguardManager.requestDismissKeyguard(this, null)
        } else {
            val window = window
            val flags = (
                    android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                            or android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            or android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                            or android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
            window.addFlags(flags)
            this.currentWindow = window
        }

        // Not exported, so only broadcasts from this app reach the receiver.
        ContextCompat.registerReceiver(this, mAlarmKilledReceiver, IntentFilter("de.innomos.alarmclock.alarm_killed"), ContextCompat.RECEIVER_NOT_EXPORTED)

        initLayout(mAlarm)
        // BackPressHandler swallows every back press, so the back button cannot close the popup.
        onBackPressedDispatcher.addCallback(this, BackPressHandler())
    }

    public override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(mAlarmKilledReceiver)
    }

    public override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // Replaces the alarm being shown, but only the label is refreshed here; the time and
        // snooze state are refreshed when initLayout runs again.
        mAlarm = IntentCompat.getParcelableExtra(intent, "de.innomos.alarmclock.intent.extra.alarm", Alarm::class.java)!!
        updateLabel(mAlarm)
    }

    public override fun onResume() {
        super.onResume()

        // Turn on the screen again every time we are resumed
        val window = window
        // Re-applied on every resume on all Android versions, without the keep-screen-on flag that
        // the older path in onCreate adds.
        val flags = (
            android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    or android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    or android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
        window.addFlags(flags)
        this.currentWindow = window

        // Rebuilds the popup, so on first start initLayout runs twice, once from onCreate and once
        // here.
        initLayout(mAlarm)
    }

    private fun getDismissChoice(): DismissChoice {
        return dismissChoiceState.value
    }

    private fun isVisible(): Boolean {
        return visibleState.value
    }

    private fun isActive(): Boolean {
        return activeState.value
    }

    private fun getTime(): String {
        return timeState.value
    }

    private fun initLayout(alarm: Alarm) {
        // Set the alarm text
        updateLabel(alarm)

        // Set the current time
        setTime(dateFormat.format(Date()))

        // Read once per layout build; a reached limit switches off the active flag passed to the
        // popup.
        val snoozeLimitReached = isSnoozeLimitReached(this)

        setContent {
            AppScaffold {
                AlarmPopupScreen(this !is AlarmAlert,
                    isActive() && !snoozeLimitReached,
                    isVisible(),
                    getDismissChoice(),
                    getTime(),
                    getLabel(),
                    { onDismissClicked() },
                    { onOpenPlayerClicked() },
                    { onSnoozeClicked() })
            }
        }
    }

    private fun onDismissClicked() {
        if (getDismissChoice() != DismissChoice.OK) {
            sendDismissRadio()
        }
        sendDismissKlaxon()
        finishAndCancelNotification(false)
    }

    private fun onOpenPlayerClicked() {
        // Hands the alarm to MainActivity to open the player, then stops the klaxon and closes the
        // popup.
        MainActivity.start(this, mAlarm, "open_player")
        sendDismissKlaxon()
        finishAndCancelNotification(false)
    }

    private fun onSnoozeClicked() {
        // Snoozing sends only the snooze action and no klaxon dismiss.
        sendSnooze()
        finishAndCancelNotification(false)
    }

    fun sendDismissKlaxon() {
        val i = AlarmKlaxonService.createActionIntent(this, mAlarm, "dismiss")
        Logger.info("AlarmKlaxonService.startForegroundService: from AlarmAlertFullScreen.sendDismissKlaxon")
        ContextCompat.startForegroundService(this, i)
    }
}
