/*
 * Checks AMSApp's start-up work: the application is AMSApp.app, and a one-time cleanup deletes
 * alarms with a nonzero snow_alarm_type and reschedules what is left. The cleanup is guarded by
 * the snow_and_ice_alarms_deleted flag in the package-named preferences. Alarms are inserted
 * straight into the alarms table rather than through AlarmStore.save.
 */
package de.telbevex.android.app2.view

import android.content.ContentValues
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import de.telbevex.android.app.alarmclock.AlarmRepository
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import storage.AlarmStore

@RunWith(RobolectricTestRunner::class)
class AMSAppTest {
    private val app = ApplicationProvider.getApplicationContext<AMSApp>()
    private val flags = app.getSharedPreferences(app.packageName, Context.MODE_PRIVATE)

    private val store = AlarmStore(app)

    private fun addAlarm(hour: Int, snowType: Int) = store.writableDatabase.insert("alarms", null,
        ContentValues().apply { put("hour", hour); put("minutes", 0); put("snow_alarm_type", snowType); put("enabled", 1) })

    @Test
    fun startsAndRemovesSnowAndIceAlarmsOnce() {
        assertSame(app, AMSApp.app)
        // The flag is already set because the cleanup ran when the test application started.
        assertTrue(flags.getBoolean("snow_and_ice_alarms_deleted", false))

        // an install from before the cleanup: the flag is not set yet
        flags.edit().remove("snow_and_ice_alarms_deleted").commit()
        addAlarm(6, snowType = 0)
        addAlarm(5, snowType = 1)
        // With the flag removed, this run deletes the snow type 1 alarm and keeps the type 0 one.
        app.scheduleSnowAndIceAlarmCleanup()
        assertEquals(listOf(6), store.loadAll().map { it.hours })

        // later starts leave the alarms alone
        addAlarm(4, snowType = 2)
        // The flag is set again by now, so the type 2 alarm survives.
        app.scheduleSnowAndIceAlarmCleanup()
        assertEquals(listOf(4, 6), store.loadAll().map { it.hours })
    }

    @Test
    fun theCleanUpSchedulesTheAlarmThatIsLeft() {
        flags.edit().remove("snow_and_ice_alarms_deleted").commit()
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // Hours wrap with % 24, so at 23 o'clock the alarms go to 0 and 1.
        addAlarm((hour + 1) % 24, snowType = 1)
        val left = addAlarm((hour + 2) % 24, snowType = 0).toInt()
        AlarmRepository.updateNextAlarm(app, false) // the snow alarm comes first
        app.scheduleSnowAndIceAlarmCleanup()
        // Once the snow alarm that was scheduled first is deleted, the remaining alarm has a
        // scheduled time.
        assertTrue(AlarmRepository.getScheduledTime(app, left) > 0)
    }
}
