package de.telbevex.android.app.alarmclock

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Parcel
import de.telbevex.android.alarmclock.Alarms
import java.util.Calendar
import storage.AlarmStore
import storage.StoredAlarm

/**
 * The alarm clock's schedule (successor of the old version's Alarms): the alarms of AlarmStore, the
 * one snooze, and the next of them handed to AlarmManager, which rings it through AlarmReceiver
 * (ALARM_ALERT with the Alarm as raw Parcel bytes).
 */
object AlarmRepository {
    private const val ALARM_ALERT = "de.innomos.alarmclock.ALARM_ALERT"
    private const val ALARM_RAW = "de.innomos.alarmclock.intent.extra.alarm_raw"
    private const val SNOOZE_MINUTES = 5
    private val CONTENT_URI = Uri.parse("content://de.telbevex.android.app2.alarms/alarm")

    private fun prefs(context: Context) = context.getSharedPreferences("alarm_clock", Context.MODE_PRIVATE)

    /** The next time at hours:minutes on one of the days (any day when none is set), from now. */
    @JvmStatic
    fun nextAlarmCalendar(hours: Int, minutes: Int, days: Alarm.DaySpec): Calendar = Alarms.calculateAlarm(hours, minutes, days)

    @JvmStatic
    fun find(context: Context, id: Int): StoredAlarm? = AlarmStore(context).loadAll().firstOrNull { it.alarmId == id }

    @JvmStatic
    fun findAlarm(context: Context, id: Int) = find(context, id)

    /** A new alarm, switched off, at this time; its URI ends in its id. */
    @JvmStatic
    fun insert(context: Context, contentResolver: ContentResolver, hours: Int, minutes: Int): Uri =
        ContentUris.withAppendedId(CONTENT_URI, AlarmStore(context).insert(hours, minutes))

    @JvmStatic
    fun updateEnabled(context: Context, id: Int, enabled: Boolean) = AlarmStore(context).setEnabled(id, enabled)

    /**
     * Snoozes alarm [id] until [time] (a further snooze of the same ringing) and schedules; id -1
     * drops the snooze and its count. False when there is no such alarm.
     */
    @JvmStatic
    fun setAlarm(context: Context, id: Int, time: Long, reason: Int): Boolean {
        val found = id == -1 || find(context, id) != null
        val edit = prefs(context).edit()
        if (id == -1) edit.remove("snooze_id").remove("snooze_time").remove("snooze_count")
        else if (found) edit.putInt("snooze_id", id).putLong("snooze_time", time).putInt("snooze_count", getSnoozeCount(context) + 1)
        edit.apply()
        updateNextAlarm(context, false)
        return found
    }

    @JvmStatic
    fun setSnoozeState(context: Context, id: Int, time: Long, reason: Int) = setAlarm(context, id, time, reason)

    /** False drops the snooze of the ringing alarm (as cancelling it does); true keeps it. */
    @JvmStatic
    fun setSnoozeActive(context: Context, active: Boolean) {
        if (!active) setAlarm(context, -1, -1, 0)
    }

    /** How often the ringing alarm has been snoozed. */
    @JvmStatic
    fun getSnoozeCount(context: Context) = prefs(context).getInt("snooze_count", 0)

    /** The time alarm [id] was handed to AlarmManager for, or -1 when another one is scheduled. */
    @JvmStatic
    fun getScheduledTime(context: Context, id: Int): Long =
        prefs(context).run { if (getInt("scheduled_id", -1) == id) getLong("scheduled_time", -1) else -1 }

    /**
     * The alarm scheduled for [scheduled] rings: a snooze due then is used up, while a ring at the
     * alarm's own time starts the snooze count again; the next alarm is scheduled.
     */
    @JvmStatic
    fun clearScheduled(context: Context, scheduled: Long) {
        val prefs = prefs(context)
        if (scheduled > 0 && prefs.getLong("snooze_time", 0) == scheduled) prefs.edit().remove("snooze_id").remove("snooze_time").apply()
        else prefs.edit().remove("snooze_count").apply()
        updateNextAlarm(context, false)
    }

    /** Switches off the one-time alarms whose time passed without their ringing (the device was off). */
    @JvmStatic
    fun refreshAlarms(context: Context) = AlarmStore(context).writableDatabase.execSQL(
        "UPDATE alarms SET enabled = 0, time = 0 WHERE enabled = 1 AND daysofweek = 0 AND time > 0 AND time <= ?",
        arrayOf(System.currentTimeMillis())
    )

    /** Schedules the enabled alarm (or the snooze) that comes next, or cancels the schedule when there is none. */
    @JvmStatic
    fun updateNextAlarm(context: Context, force: Boolean) {
        val store = AlarmStore(context)
        val prefs = prefs(context)
        val snoozeId = prefs.getInt("snooze_id", -1)
        var next: Alarm? = null
        for (stored in store.loadAll()) {
            if (!stored.enabled && stored.alarmId != snoozeId) continue
            // a snooze whose time has passed leaves an enabled alarm its own next time
            val time = prefs.getLong("snooze_time", 0).takeIf { stored.alarmId == snoozeId && (!stored.enabled || it >= System.currentTimeMillis()) }
                ?: dueTime(store, stored)
            // one that was missed (the device was off, or it came too late) rings no more
            if (time < System.currentTimeMillis()) continue
            if (next == null || time < next.time) next = toAlarm(stored, time)
        }
        val alarmManager = context.getSystemService(AlarmManager::class.java)!!
        val ring = Intent(ALARM_ALERT).setClass(context, AlarmReceiver::class.java)
        alarmManager.cancel(PendingIntent.getBroadcast(context, 0, ring, PendingIntent.FLAG_IMMUTABLE))
        prefs.edit().putInt("scheduled_id", next?.id ?: -1).putLong("scheduled_time", next?.time ?: -1).apply()
        if (next == null) return
        val out = Parcel.obtain()
        next.writeToParcel(out, 0)
        ring.putExtra(ALARM_RAW, out.marshall())
        out.recycle()
        val operation = PendingIntent.getBroadcast(context, 0, ring, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next.time, operation)
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, next.time, operation)
        }
    }

    /** When the alarm rings next; a one-time alarm keeps the time it was first due at until it rings or is switched off. */
    private fun dueTime(store: AlarmStore, alarm: StoredAlarm): Long {
        val time = nextAlarmCalendar(alarm.hours, alarm.minutes, Alarm.DaySpec(alarm.daysOfWeek)).timeInMillis
        if (alarm.daysOfWeek != 0) return time
        store.writableDatabase.execSQL("UPDATE alarms SET time = ? WHERE _id = ? AND time = 0", arrayOf<Any>(time, alarm.alarmId))
        return store.readableDatabase.rawQuery("SELECT time FROM alarms WHERE _id = ?", arrayOf(alarm.alarmId.toString()))
            .use { it.moveToFirst(); it.getLong(0) }
    }

    /** A stored sound that is a network stream is the radio; any other is the ringtone. */
    private fun toAlarm(stored: StoredAlarm, time: Long): Alarm {
        val sound = stored.ringtoneUri?.let(Uri::parse)
        val radio = sound?.scheme == "http" || sound?.scheme == "https"
        return Alarm(stored.alarmId, time, Alarm.DaySpec(stored.daysOfWeek), stored.vibrate, stored.label,
            if (radio) null else sound, if (radio) stored.ringtoneUri else null, SNOOZE_MINUTES)
    }

    @JvmStatic
    fun formatTime(context: Context, calendar: Calendar): String = Alarms.formatTime(context, calendar)
}
