/*
 * Drives an alarm from storage to sound. ring() saves an alarm through AlarmStore and fires the
 * PendingIntent the shadow AlarmManager holds. It then waits for the receiver to queue a start of
 * AlarmKlaxonService and delivers that start to one Robolectric-built service per test. Shadows
 * record every prepared MediaPlayer source, the vibrator and notification 543, whose content
 * intent opens AlarmAlertFullScreen under the compose rule. Tests press the alert's buttons or
 * change the call state, then check the service, the scheduled snooze and the notifications. Each
 * button press only queues a start command, so deliverToService() must follow a click before the
 * service sees it.
 */
package de.telbevex.android.app.alarmclock

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.os.Parcel
import android.os.Vibrator
import android.telephony.TelephonyManager
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import de.telbevex.android.app2.R
import de.telbevex.android.app2.view.main.MainActivity
import de.telbevex.android.stubs.StationServer
import java.util.Calendar
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import player.AlarmPlayer
import player.RadioAlarmPlayer
import player.RingtonePlayer
import storage.AlarmStore

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h800dp") // the alert's buttons all on screen
class AlarmRingingTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val alarmManager = shadowOf(context.getSystemService(AlarmManager::class.java))
    private val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
    /**
     * Every DataSource a MediaPlayer is asked to prepare, in order; tests use single() to require
     * that exactly one sound was prepared.
     */
    private val sources = mutableListOf<DataSource>()
    /**
     * Built on the first delivered start and reused afterwards, so later starts reach the same
     * running instance as further onStartCommand calls.
     */
    private lateinit var service: ServiceController<AlarmKlaxonService>

    @Before
    fun setUp() {
        // Records each prepared source and reports it as a 60-second clip with no preparation
        // delay, so players can start without real media.
        ShadowMediaPlayer.setMediaInfoProvider { sources += it; ShadowMediaPlayer.MediaInfo(60_000, 0) }
        context.getSystemService(AudioManager::class.java)!!.setStreamVolume(AudioManager.STREAM_ALARM, 5, 0)
        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        // the screen is locked: the full-screen alert comes up
        shadowOf(context.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
    }

    @After
    fun tearDown() = StationServer.stop()

    /**
     * The app's bundled raw tone; the fallback test expects exactly this source when the chosen
     * sound cannot play.
     */
    private val fallback = DataSource.toDataSource(context, Uri.parse("android.resource://${context.packageName}/${R.raw.test1_saida}"))

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The service start the app asked for last, handed to the (running) service as Android does. */
    private fun deliverToService(): AlarmKlaxonService {
        val intent = shadowOf(context).nextStartedService
        // Only the first start builds and creates the service; every start, the first included, is
        // then passed in through startCommand.
        if (!::service.isInitialized) service = Robolectric.buildService(AlarmKlaxonService::class.java, intent).create()
        return service.withIntent(intent).startCommand(0, 1).get()
    }

    /** Alarm 1 (one-time, in a minute, with this sound) is set; AlarmManager fires its schedule. */
    private fun ring(sound: String?, label: String = "Aufstehen"): AlarmKlaxonService {
        val at = Calendar.getInstance().apply { add(Calendar.MINUTE, 1) }
        // Saves alarm 1 enabled and one-time (days 0) at the next minute, so it becomes the alarm
        // AlarmManager holds next.
        AlarmStore(context).save(1, true, at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), label, true, sound, 0)
        // Sends the held PendingIntent as if its trigger time had come.
        alarmManager.nextScheduledAlarm!!.operation!!.send()
        // a radio alarm first checks its stream off the main thread
        repeat(50) { idle(); if (shadowOf(context).peekNextStartedService() == null) Thread.sleep(100) }
        return deliverToService()
    }

    /** The alert the ringing alarm's notification opens, shown. */
    private fun openAlert(): ActivityScenario<AlarmAlertFullScreen> {
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        // The ringing notification's content intent must target AlarmAlertFullScreen; launching
        // that saved intent brings the alert up.
        val alert = shadowOf(notifications.getNotification(543).contentIntent).savedIntent
        assertEquals(AlarmAlertFullScreen::class.java.name, alert.component!!.className)
        return ActivityScenario.launch(alert)
    }

    private fun click(text: Int) = compose.onNodeWithText(context.getString(text)).performClick()

    @Test
    fun aDueAlarmIsSwitchedOffPlaysItsRingtoneVibratesAndShowsTheAlert() {
        val ringing = ring("assets://ringtones/Glocken.wav")

        // A one-time alarm is switched off in storage once it rings.
        assertFalse(AlarmRepository.find(context, 1)!!.enabled)
        assertTrue(ringing.player is RingtonePlayer && ringing.playing)
        // Exactly one sound was prepared, and it is the chosen asset rather than the fallback
        // tone.
        assertFalse(sources.single() == fallback)
        assertTrue(shadowOf(context.getSystemService(Vibrator::class.java)).isVibrating)
        openAlert()
        compose.onNodeWithText("Aufstehen").assertExists()
        compose.onNodeWithText(context.getString(R.string.alarmPopup_snooze)).assertExists()
    }

    @Test
    fun theNotificationOfASecondAlarmOpensTheSecondAlarm() {
        // Alarm 1 rings twice in a row with different labels; the notification afterwards opens
        // the second label.
        ring(null)
        ring(null, "Zweiter Wecker")
        openAlert()
        compose.onNodeWithText("Zweiter Wecker").assertExists()
    }

    @Test
    fun aSoundThatCannotPlayFallsBackToTheAppsTone() {
        ring("assets://ringtones/missing.wav")
        assertEquals(fallback, sources.single())
    }

    /** Whether this player's sound has ended and its MediaPlayer is let go. */
    private fun released(player: AlarmPlayer) =
        shadowOf(player.javaClass.getDeclaredField("player").apply { isAccessible = true }.get(player) as MediaPlayer).state == ShadowMediaPlayer.State.END

    @Test
    fun aReachableRadioStreamPlaysInsteadOfTheRingtoneAnUnreachableOneNot() {
        StationServer.start()
        val radio = ring(StationServer.baseUrl + "/stream/radio_hq.mp3").player
        assertTrue(radio is RadioAlarmPlayer)
        assertEquals(DataSource.toDataSource(StationServer.baseUrl + "/stream/radio_hq.mp3"), sources.single())

        // each alarm that rings while another still sounds ends the other's sound
        StationServer.stop()
        val ringtone = ring(StationServer.baseUrl + "/stream/radio_hq.mp3").player
        assertTrue(ringtone is RingtonePlayer)
        assertTrue(released(radio))
        StationServer.start()
        ring(StationServer.baseUrl + "/stream/radio_hq.mp3")
        assertTrue(released(ringtone))
    }

    @Test
    fun anAlarmMoreThanAMinuteLateIsDropped() {
        // Due 61 seconds ago, just past the one-minute limit the test name sets.
        val late = Alarm(1, System.currentTimeMillis() - 61_000, Alarm.DaySpec(0), true, "", null, null, 5)
        AlarmStore(context).save(1, true, 7, 0, "", true, null, 0)
        // AlarmReceiver takes the alarm as marshalled Parcel bytes in the alarm_raw extra, the
        // same form AlarmScheduleTest decodes from AlarmManager.
        val raw = Parcel.obtain().run { late.writeToParcel(this, 0); marshall().also { recycle() } }
        context.sendBroadcast(Intent("de.innomos.alarmclock.ALARM_ALERT").setClass(context, AlarmReceiver::class.java)
            .putExtra("de.innomos.alarmclock.intent.extra.alarm_raw", raw))
        idle()
        // No service start was queued and the stored alarm stays enabled, so the late broadcast
        // changed nothing.
        assertNull(shadowOf(context).nextStartedService)
        assertTrue(AlarmRepository.find(context, 1)!!.enabled)
    }

    @Test
    fun snoozeRingsAgainLaterWithANotificationThatCancelsTheSnoozeWhenTapped() {
        val ringing = ring(null)
        // it has rung for seven minutes when the user snoozes
        ringing.currentAlarm.time -= 7 * 60_000
        openAlert()
        // Taken before the click, so the snooze must fall between five minutes and five minutes
        // plus ten seconds after it, even though the alarm had already rung for seven minutes.
        val now = System.currentTimeMillis()
        click(R.string.alarmPopup_snooze)
        // The snooze button only queues a start command; delivering it lets the service stop the
        // sound and schedule the snooze.
        deliverToService()

        assertFalse(ringing.playing)
        assertTrue(alarmManager.nextScheduledAlarm!!.triggerAtTime - (now + 5 * 60_000) in 0..10_000)
        // The snooze notification is posted under id 1, marked ongoing, and on a channel that must
        // already exist.
        val snoozed: Notification = notifications.getNotification(1)
        assertTrue(snoozed.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertNotNull(context.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(snoozed.channelId))
        // Tapping it cancels the snooze, so nothing is left scheduled.
        snoozed.contentIntent.send()
        idle()
        assertNull(alarmManager.nextScheduledAlarm)
    }

    @Test
    fun afterFourSnoozesTheAlertOffersNoMoreSnooze() {
        ring(null)
        // Four more snoozes recorded through setAlarm with KILLED_BY_SNOOZE bring the count to
        // where the alert no longer shows its snooze button.
        repeat(4) { AlarmRepository.setAlarm(context, 1, System.currentTimeMillis() + 60_000, AlarmKlaxonService.KILLED_BY_SNOOZE) }
        openAlert()
        compose.onNodeWithText(context.getString(R.string.alarmPopup_snooze)).assertDoesNotExist()
    }

    @Test
    fun dismissStopsTheRingingAndACallStopsItToo() {
        val ringing = ring(null)
        openAlert()
        click(R.string.alarmPopup_dismiss_close)
        // Delivers the next two queued starts before checking that the service stopped itself and
        // that notification 543 is gone.
        deliverToService()
        deliverToService()
        assertFalse(ringing.playing)
        assertTrue(shadowOf(ringing).isStoppedBySelf)
        assertNull(notifications.getNotification(543))

        val again = ring(null)
        val alert = openAlert()
        // A ringing call, set through the telephony shadow, stops the second alarm's service and
        // finishes the open alert.
        shadowOf(context.getSystemService(TelephonyManager::class.java)).setCallState(TelephonyManager.CALL_STATE_RINGING)
        idle()
        assertTrue(shadowOf(again).isStoppedBySelf)
        alert.onActivity { assertTrue(it.isFinishing) }
    }

    @Test
    fun openRadioOpensThePlayerAndEndsTheAlarm() {
        val ringing = ring(null)
        openAlert()
        click(R.string.alarmPopup_open_radio)
        val main = shadowOf(context).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        // MainActivity is opened on the open_player tab tag and carries the id of the alarm that
        // was ringing.
        assertEquals(listOf("open_player", 1), listOf(main.getStringExtra("select_tab_by_tag"), main.getIntExtra("PARAM_ALERT_ID", 0)))
        deliverToService()
        assertTrue(shadowOf(ringing).isStoppedBySelf)
    }
}
