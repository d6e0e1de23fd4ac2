/*
 * Keeps the alarm list as Compose state and writes changes back to AlarmStore. reloadAlarms reads
 * every stored alarm, formats its time and replaces the state. toggleAlarm then flips one entry
 * and writes the flag. When it enables an alarm, it gets the next trigger time from
 * AlarmRepository and passes it to scheduleAtMillis. The state starts empty, so a toggle before
 * any reload changes nothing.
 */
package app.alarm

import storage.AlarmStore
import alarmdata.DayCodec
import android.content.Context
import android.text.format.DateFormat
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import de.telbevex.android.app.alarmclock.Alarm.DaySpec
import de.telbevex.android.app.alarmclock.AlarmRepository
import de.telbevex.android.app2.view.AMSApp
import java.util.Calendar

class AlarmViewModel : ViewModel() {
    private val tag = AlarmViewModel::class.java.simpleName

    private val app = AMSApp.app
    private val alarmStore = AlarmStore(app)

    private val alarmsState = mutableStateOf(emptyList<AlarmItem>())

    fun loadAlarms(): List<AlarmItem> {
        // One Calendar is reused for every alarm, and only its hour and minute are overwritten
        // each time; for example, 7 and 5 are formatted as 07:05.
        val rightNow = Calendar.getInstance()
        return alarmStore.loadAll().map { storedAlarm ->
            rightNow[Calendar.HOUR_OF_DAY] = storedAlarm.hours
            rightNow[Calendar.MINUTE] = storedAlarm.minutes
            val timeFormatted = DateFormat.format("HH:mm", rightNow).toString() // 24H format
            AlarmItem(storedAlarm.alarmId, storedAlarm.hours, storedAlarm.minutes, timeFormatted, storedAlarm.label, DayCodec.toWeekdays(storedAlarm.daysOfWeek), storedAlarm.enabled)
        }
    }

    private fun scheduleAlarm(context: Context, hours: Int, minutes: Int, days: DaySpec) {
        val triggerTime = AlarmRepository.nextAlarmCalendar(hours, minutes, days).timeInMillis
        scheduleAtMillis(context, triggerTime)
    }

    fun scheduleAtMillis(context: Context, timeInMillis: Long) {
        // No-op.
    }

    fun reloadAlarms() {
        setAlarms(loadAlarms())
    }

    /**
     * Writes the stored flag; the store schedules the next alarm.
     */
    fun setAlarmEnabled(alarm: AlarmItem, enabled: Boolean) {
        // Only enabling computes a trigger time, after turning the weekday list back into a
        // DaySpec; disabling only writes the flag.
        if (enabled) {
            alarmStore.setEnabled(alarm.id, true)
            scheduleAlarm(app, alarm.hours, alarm.minutes, DayCodec.toDaySpec(alarm.daysEnabled))
        } else {
            alarmStore.setEnabled(alarm.id, false)
        }
    }

    fun setAlarms(alarms: List<AlarmItem>) {
        alarmsState.value = alarms
    }

    fun toggleAlarm(alarmItem: AlarmItem) {
        setAlarms(getAlarms().map { alarm ->
            if (alarmItem == alarm) {
                val newEnabled = !alarmItem.isEnabled
                // Update setting
                setAlarmEnabled(alarmItem, newEnabled)
                alarm.copy(isEnabled = newEnabled)
            } else {
                alarm
            }
        })
    }

    fun getAlarms(): List<AlarmItem> {
        return alarmsState.value
    }

}
