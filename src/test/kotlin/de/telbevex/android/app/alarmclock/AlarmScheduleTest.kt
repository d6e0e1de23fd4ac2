/*
 * Checks which alarm AlarmRepository hands to AlarmManager when alarms saved through AlarmStore
 * and snoozes set through setAlarm compete. scheduled() decodes the parcelled Alarm in the next
 * PendingIntent the way AlarmReceiver would. due() computes the expected trigger with the
 * repository's own nextAlarmCalendar. All times are offsets from one Calendar taken when the test
 * instance is built, so stored and expected values share one base.
 */
package de.telbevex.android.app.alarmclock

import alarmdata.DayCodec
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.Parcel
import androidx.test.core.app.ApplicationProvider
import app.alarm.AlarmWeekday
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import storage.AlarmStore

@RunWith(RobolectricTestRunner::class)
class AlarmScheduleTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val alarmManager = shadowOf(context.getSystemService(AlarmManager::class.java))
    private val store = AlarmStore(context)
    private val now = Calendar.getInstance()

    /**
     * Clones now so each call offsets from the same instant and now itself is never shifted.
     */
    private fun inMinutes(minutes: Int) = (now.clone() as Calendar).apply { add(Calendar.MINUTE, minutes) }

    private fun save(id: Int, enabled: Boolean, at: Calendar, days: Int = 0, sound: String? = null) =
        store.save(id, enabled, at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), "Wecker $id", true, sound, days)

    private fun due(at: Calendar, days: Int = 0) =
        AlarmRepository.nextAlarmCalendar(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), Alarm.DaySpec(days)).timeInMillis

    /** The alarm AlarmManager rings next, as AlarmReceiver gets it. */
    private fun scheduled(): Alarm {
        val ring = alarmManager.nextScheduledAlarm!!
        val intent = shadowOf(ring.operation).savedIntent
        assertEquals("de.innomos.alarmclock.ALARM_ALERT", intent.action)
        assertEquals("de.telbevex.android.app.alarmclock.AlarmReceiver", intent.component!!.className)
        val raw = intent.getByteArrayExtra("de.innomos.alarmclock.intent.extra.alarm_raw")!!
        // After unmarshall the parcel's position is at the end, so it is reset to 0 before CREATOR
        // reads the Alarm.
        val alarm = Parcel.obtain().run { unmarshall(raw, 0, raw.size); setDataPosition(0); Alarm.CREATOR.createFromParcel(this) }
        // The decoded alarm's time must equal the trigger time, so callers can compare either one.
        assertEquals(ring.triggerAtTime, alarm.time)
        return alarm
    }

    @Test
    fun theNextEnabledAlarmOrSnoozeIsScheduledAndAStreamSoundIsTheRadio() {
        save(1, true, inMinutes(120))
        save(2, true, inMinutes(180), sound = "http://127.0.0.1:18080/stream/radio_hq.mp3")
        save(3, false, inMinutes(60))
        // Alarm 1 in two hours wins over alarm 2 in three hours; disabled alarm 3 in one hour is
        // skipped.
        assertEquals(listOf(1L, due(inMinutes(120))), scheduled().let { listOf(it.id.toLong(), it.time) })

        store.setEnabled(1, false)
        val radio = scheduled()
        assertEquals(2, radio.id)
        // Alarm 2's http stream becomes radioUri and leaves ringtone null.
        assertEquals("http://127.0.0.1:18080/stream/radio_hq.mp3", radio.radioUri)
        assertNull(radio.ringtone)

        // a snooze rings even when its alarm is switched off
        AlarmRepository.setAlarm(context, 3, inMinutes(10).timeInMillis, 6)
        assertEquals(listOf(3, 1), listOf(scheduled().id, AlarmRepository.getSnoozeCount(context)))

        // Clears the snooze with id -1; with alarm 2 deleted and alarms 1 and 3 disabled, no alarm
        // is left to schedule.
        AlarmRepository.setAlarm(context, -1, -1, 0)
        store.delete(2)
        assertNull(alarmManager.nextScheduledAlarm)
    }

    @Test
    fun aSnoozeTappedTooLateLeavesTheAlarmItsNextTime() {
        save(1, true, inMinutes(-6), days = 0x7f)
        // the snooze counts from the ring time, so it has passed already
        AlarmRepository.setAlarm(context, 1, inMinutes(-1).timeInMillis, 6)
        assertEquals(due(inMinutes(-6), 0x7f), scheduled().time)
    }

    @Test
    fun aRepeatingAlarmWhoseTimeHasPassedTodayRingsOnItsNextDayUpToAWeekLater() {
        // Calendar counts Sunday as 1 through Saturday as 7; adding 5 modulo 7 turns Monday (2)
        // into 0 and Sunday (1) into 6.
        val today = AlarmWeekday.values()[(now.get(Calendar.DAY_OF_WEEK) + 5) % 7]
        val tomorrow = AlarmWeekday.values()[(today.ordinal + 1) % 7]
        fun daysAhead(days: List<AlarmWeekday>): Int {
            val next = AlarmRepository.nextAlarmCalendar(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), DayCodec.toDaySpec(days))
            // Rounds hours to whole days: a gap of 167 full hours, short by the seconds already
            // past in the current minute, gives (167 + 12) / 24 = 7, and 23 hours gives 35 / 24 =
            // 1.
            return ((next.timeInMillis - now.timeInMillis) / 3_600_000 + 12).toInt() / 24
        }
        // An alarm at the current minute counts as passed, so a today-only alarm rings a week
        // later and adding tomorrow brings it to one day.
        assertEquals(7, daysAhead(listOf(today)))
        assertEquals(1, daysAhead(listOf(today, tomorrow)))
    }

    @Test
    fun afterBootAMissedOneTimeAlarmIsOffTheSnoozeGoneAndTheNextAlarmScheduled() {
        save(1, true, inMinutes(30))
        save(2, true, inMinutes(90), days = 0x7f)
        AlarmRepository.setAlarm(context, 2, inMinutes(5).timeInMillis, 6)
        // the device was off when alarm 1 was due
        store.writableDatabase.execSQL("UPDATE alarms SET time = ? WHERE _id = 1", arrayOf<Any>(inMinutes(-1).timeInMillis))

        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()

        assertFalse(AlarmRepository.find(context, 1)!!.enabled)
        assertEquals(0, AlarmRepository.getSnoozeCount(context))
        // After boot alarm 1 is off, the snooze count is 0, and repeating alarm 2 is scheduled at
        // its own time rather than at its snooze.
        assertEquals(listOf(2L, due(inMinutes(90), 0x7f)), scheduled().let { listOf(it.id.toLong(), it.time) })
    }
}
