package alarmdata

import app.alarm.AlarmWeekday
import de.telbevex.android.app.alarmclock.Alarm

/** The weekdays as AlarmStore keeps them: bit 0 Monday to bit 6 Sunday (AlarmWeekday's order). */
object DayCodec {
    fun encode(days: List<AlarmWeekday>) = days.fold(0) { bits, day -> bits or (1 shl day.ordinal) }

    fun decode(days: Int) = AlarmWeekday.values().filter { days and (1 shl it.ordinal) != 0 }

    fun toWeekdays(days: Int) = decode(days)

    fun toDaySpec(days: List<AlarmWeekday>) = Alarm.DaySpec(encode(days))
}
