package de.telbevex.android.alarmclock

import android.app.AlarmManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import de.telbevex.android.snowalarm.SnowAlarmService
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AlarmsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun nextAlarmIsOnTheNextRepeatDayOrTomorrowWhenTheTimeHasPassed() {
        val now = Calendar.getInstance()
        val inTwoDays = (now.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, 2) }
        val days = Alarm.DaysOfWeek(0).apply { set((inTwoDays.get(Calendar.DAY_OF_WEEK) + 5) % 7, true) }
        val hour = now.get(Calendar.HOUR_OF_DAY)
        val minute = now.get(Calendar.MINUTE)
        assertEquals(inTwoDays.get(Calendar.DAY_OF_YEAR), Alarms.calculateAlarm(hour, minute, days).get(Calendar.DAY_OF_YEAR))

        val tomorrow = (now.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, 1) }
        val once = Alarms.calculateAlarm(hour, minute, Alarm.DaysOfWeek(0))
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), once.get(Calendar.DAY_OF_YEAR))
        assertEquals(listOf(hour, minute), listOf(once.get(Calendar.HOUR_OF_DAY), once.get(Calendar.MINUTE)))
    }

    @Test
    fun savedAlarmRingsThroughTheReceiverAndASnowAlarmChecksTheWeatherFirst() {
        val alarmManager = shadowOf(context.getSystemService(AlarmManager::class.java))
        val id = Alarms.addAlarmWithTime(context, context.contentResolver, 7, 30).pathSegments[1].toInt()
        val alarm = Alarms.getAlarm(context, context.contentResolver, id)
        alarm.enabled = true
        alarm.label = "Aufstehen"

        val time = Alarms.setAlarm(context, alarm)
        val ring = alarmManager.nextScheduledAlarm!!
        assertEquals(time, ring.triggerAtTime)
        val intent = shadowOf(ring.operation).savedIntent
        assertEquals(AlarmReceiver::class.java.name, intent.component!!.className)
        assertEquals("Aufstehen", AlarmReceiver.unmarshallAlarm(intent).label)

        alarm.snowAlarmType = 2
        alarm.snowAlarmHours = 6
        alarm.snowAlarmMinutes = 50
        Alarms.setAlarm(context, alarm)
        val check = alarmManager.nextScheduledAlarm!!
        assertEquals(SnowAlarmService::class.java.name, shadowOf(check.operation).savedIntent.component!!.className)
        assertEquals(Alarms.calculateAlarm(6, 50, alarm.daysOfWeek).timeInMillis, check.triggerAtTime)
    }
}
