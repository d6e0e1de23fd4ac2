/*
 * Shows AlarmScreenWithState for an AlarmViewModel in a plain activity and checks the tab's empty
 * text, a listed alarm's time and label line, and its switch. While exact alarms are forbidden,
 * the switch opens a permission dialog and changes nothing. Once they are allowed, the same switch
 * enables the alarm in the view model and the store and schedules it. Because the compose clock is
 * driven by hand, each state change is followed by advanceTimeByFrame before asserting.
 */
package de.telbevex.android.app2.view.alarm

import android.app.AlarmManager
import android.content.Context
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.isToggleable
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import app.alarm.AlarmViewModel
import de.telbevex.android.app.alarmclock.Alarm
import de.telbevex.android.app.alarmclock.AlarmRepository
import de.telbevex.android.app2.R
import de.telbevex.android.app2.view.AMSApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import storage.AlarmStore

@RunWith(RobolectricTestRunner::class)
class AlarmScreenWithStateTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val alarmManager = shadowOf(context.getSystemService(AlarmManager::class.java))

    @Test
    fun theTabListsTheAlarmsAndItsSwitchSchedulesOnceExactAlarmsAreAllowed() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        AMSApp.measurement.trackStart()
        // the clock ticks for ever: frames are advanced by hand
        compose.mainClock.autoAdvance = false
        // The view model is created before the content, so the test can reload it and read its
        // alarms directly.
        val alarms = AlarmViewModel()
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { AlarmScreenWithState(alarms) {} }
        compose.onNodeWithText(context.getString(R.string.alarm_empty)).assertExists()

        // Saved disabled at 00:05 for days 0b11, shown as "Mo, Di"; reloadAlarms plus one frame
        // brings it into the list.
        AlarmStore(context).save(1, false, 0, 5, "Arbeit", true, null, 0b11)
        alarms.reloadAlarms()
        compose.mainClock.advanceTimeByFrame()
        compose.onNodeWithText("00:05 Uhr").assertExists()
        compose.onNodeWithText("Arbeit - Mo, Di").assertExists()

        compose.onNode(isToggleable()).performClick()
        compose.mainClock.advanceTimeByFrame()
        // The permission dialog's title is read from the appcompat alertTitle view.
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(context.getString(R.string.alarm_setup_permission_missing_title),
            dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        dialog.dismiss()
        // After dismissing, the alarm is still off in the view model and nothing is scheduled.
        assertFalse(alarms.getAlarms().single().isEnabled)
        assertNull(alarmManager.nextScheduledAlarm)

        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        compose.onNode(isToggleable()).performClick()
        compose.mainClock.advanceTimeByFrame()
        assertEquals(listOf(true, true), listOf(alarms.getAlarms().single().isEnabled, AlarmStore(context).loadAll().single().enabled))
        // The trigger time equals what nextAlarmCalendar gives for 00:05 on those two days.
        assertEquals(AlarmRepository.nextAlarmCalendar(0, 5, Alarm.DaySpec(0b11)).timeInMillis, alarmManager.nextScheduledAlarm!!.triggerAtTime)
        // the tab is counted once, not again as its list changes
        assertEquals(1, ShadowLog.getLogsForTag("IOLSession").count { it.msg.endsWith(": Wecker") })
    }
}
