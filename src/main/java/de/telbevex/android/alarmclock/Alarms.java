package de.telbevex.android.alarmclock;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.text.format.DateFormat;

import de.telbevex.android.snowalarm.SnowAlarmService;

import java.util.Calendar;

import storage.AlarmStore;

/**
 * The old alarm clock's alarms, kept in the app's alarm table (AlarmStore) with what only this
 * version has (streams, snooze delay, snow alarm, next time) in the table old_alarm beside it, and
 * the next one scheduled: an alarm rings through AlarmReceiver, a snow/ice alarm first starts
 * SnowAlarmService at its early check time. A snooze (one at a time) replaces its alarm's time.
 */
public class Alarms {

	public static final String ALARM_ALERT_ACTION = "de.innomos.alarmclock.ALARM_ALERT";
	public static final String ALARM_RAW_DATA = "de.innomos.alarmclock.intent.extra.alarm_raw";
	/** The request code of the snow check, which SnowAlarmService cancels when done. */
	public static final int SNOW_CHECK_REQUEST = 1234567;
	private static final Uri CONTENT_URI = Uri.parse("content://de.innomos.alarmclock/alarm");
	private static final String QUERY = "SELECT a._id, a.enabled, a.hour, a.minutes, a.daysofweek, a.vibrate, a.message, a.alert, "
			+ "o.news_stream, o.radio_stream, o.meta_stream, IFNULL(o.snooze_delay, 5), a.snow_alarm_type, IFNULL(o.small_snow, 0), "
			+ "IFNULL(o.big_snow, 0), IFNULL(o.small_ice, 0), IFNULL(o.big_ice, 0), IFNULL(o.snow_hours, 0), IFNULL(o.snow_minutes, 0), "
			+ "IFNULL(o.time, 0) FROM alarms a LEFT JOIN old_alarm o ON o._id = a._id";

	private static SQLiteDatabase db(Context context) {
		SQLiteDatabase db = new AlarmStore(context).getWritableDatabase();
		db.execSQL("CREATE TABLE IF NOT EXISTS old_alarm (_id INTEGER PRIMARY KEY, news_stream TEXT, radio_stream TEXT, "
				+ "meta_stream TEXT, snooze_delay INTEGER, small_snow INTEGER, big_snow INTEGER, small_ice INTEGER, big_ice INTEGER, "
				+ "snow_hours INTEGER, snow_minutes INTEGER, time INTEGER)");
		return db;
	}

	private static Alarm read(Cursor c) {
		Alarm alarm = new Alarm(c.getInt(0), c.getInt(1) != 0, c.getInt(2), c.getInt(3), new Alarm.DaysOfWeek(c.getInt(4)),
				c.getInt(5) != 0, c.getString(6), c.getString(7), c.getString(8), c.getString(9), c.getString(10), c.getInt(11),
				c.getInt(12), c.getInt(13), c.getInt(14), c.getInt(15), c.getInt(16), c.getInt(17), c.getInt(18));
		alarm.time = c.getLong(19);
		return alarm;
	}

	/** A new alarm, switched off, at this time; its URI ends in its id. */
	public static Uri addAlarmWithTime(Context context, ContentResolver contentResolver, int hour, int minutes) {
		ContentValues values = new ContentValues();
		values.put("hour", hour);
		values.put("minutes", minutes);
		values.put("enabled", false);
		return ContentUris.withAppendedId(CONTENT_URI, db(context).insert("alarms", null, values));
	}

	public static Alarm getAlarm(Context context, ContentResolver contentResolver, int alarmId) {
		try (Cursor c = db(context).rawQuery(QUERY + " WHERE a._id = ?", new String[]{String.valueOf(alarmId)})) {
			return c.moveToFirst() ? read(c) : null;
		}
	}

	/** The next time at hour:minute on one of the days (any day when none is set), from now. */
	public static Calendar calculateAlarm(int hour, int minute, Alarm.DaysOfWeek daysOfWeek) {
		Calendar c = Calendar.getInstance();
		int nowHour = c.get(Calendar.HOUR_OF_DAY);
		int nowMinute = c.get(Calendar.MINUTE);
		if (hour < nowHour || (hour == nowHour && minute <= nowMinute)) {
			c.add(Calendar.DAY_OF_YEAR, 1);
		}
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		int addDays = daysOfWeek.getNextAlarm(c);
		if (addDays > 0) c.add(Calendar.DAY_OF_WEEK, addDays);
		return c;
	}

	/** Stores the alarm, schedules the next one and returns when this alarm rings. */
	public static long setAlarm(Context context, Alarm alarm) {
		alarm.time = calculateAlarm(alarm.hour, alarm.minutes, alarm.daysOfWeek).getTimeInMillis();
		ContentValues values = new ContentValues();
		values.put("_id", alarm.id);
		values.put("enabled", alarm.enabled);
		values.put("hour", alarm.hour);
		values.put("minutes", alarm.minutes);
		values.put("daysofweek", alarm.daysOfWeek.getCoded());
		values.put("vibrate", alarm.vibrate);
		values.put("message", alarm.label == null ? "" : alarm.label);
		values.put("alert", alarm.silent ? "silent" : alarm.alert == null ? null : alarm.alert.toString());
		values.put("snow_alarm_type", alarm.snowAlarmType);
		ContentValues old = new ContentValues();
		old.put("_id", alarm.id);
		old.put("news_stream", alarm.newsStream == null ? null : alarm.newsStream.toString());
		old.put("radio_stream", alarm.radioStream == null ? null : alarm.radioStream.toString());
		old.put("meta_stream", alarm.metaStream == null ? null : alarm.metaStream.toString());
		old.put("snooze_delay", alarm.snoozeDelay);
		old.put("small_snow", alarm.smallSnowAlarmOffset);
		old.put("big_snow", alarm.bigSnowAlarmOffset);
		old.put("small_ice", alarm.smallIceAlarmOffset);
		old.put("big_ice", alarm.bigIceAlarmOffset);
		old.put("snow_hours", alarm.snowAlarmHours);
		old.put("snow_minutes", alarm.snowAlarmMinutes);
		old.put("time", alarm.time);
		SQLiteDatabase db = db(context);
		db.insertWithOnConflict("alarms", null, values, SQLiteDatabase.CONFLICT_REPLACE);
		db.insertWithOnConflict("old_alarm", null, old, SQLiteDatabase.CONFLICT_REPLACE);
		setNextAlert(context, false);
		return alarm.time;
	}

	public static void deleteAlarm(Context context, int alarmId) {
		SQLiteDatabase db = db(context);
		String[] id = {String.valueOf(alarmId)};
		db.delete("alarms", "_id = ?", id);
		db.delete("old_alarm", "_id = ?", id);
		setNextAlert(context, false);
	}

	private static SharedPreferences snoozePreferences(Context context) {
		return context.getSharedPreferences("AlarmClock", Context.MODE_PRIVATE);
	}

	/** Saves the snooze of this alarm until time (id -1 clears it) and schedules; false when there is no such alarm. */
	public static boolean saveSnoozeAlert(Context context, int id, long time, int reason) {
		boolean saved = id == -1 || getAlarm(context, null, id) != null;
		if (id == -1) {
			snoozePreferences(context).edit().clear().apply();
		} else if (saved) {
			snoozePreferences(context).edit().putInt("snooze_id", id).putLong("snooze_time", time).putInt("snooze_reason", reason).apply();
		}
		setNextAlert(context, false);
		return saved;
	}

	/** Switches off the one-time alarms whose time has passed. */
	public static void disableExpiredAlarms(Context context) {
		SQLiteDatabase db = db(context);
		db.execSQL("UPDATE alarms SET enabled = 0 WHERE enabled = 1 AND daysofweek = 0 AND _id IN "
				+ "(SELECT _id FROM old_alarm WHERE time > 0 AND time <= ?)", new Object[]{System.currentTimeMillis()});
	}

	/** Schedules the enabled alarm (or the snooze) that comes next, or cancels it when there is none. */
	public static void setNextAlert(Context context, boolean force) {
		SharedPreferences snooze = snoozePreferences(context);
		int snoozeId = snooze.getInt("snooze_id", -1);
		Alarm next = null;
		try (Cursor c = db(context).rawQuery(QUERY + " WHERE a.enabled = 1 OR a._id = ?", new String[]{String.valueOf(snoozeId)})) {
			while (c.moveToNext()) {
				Alarm alarm = read(c);
				alarm.time = alarm.id == snoozeId ? snooze.getLong("snooze_time", 0)
						: calculateAlarm(alarm.hour, alarm.minutes, alarm.daysOfWeek).getTimeInMillis();
				if (next == null || alarm.time < next.time) next = alarm;
			}
		}
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent ring = new Intent(ALARM_ALERT_ACTION).setClass(context, AlarmReceiver.class);
		Intent check = new Intent(context, SnowAlarmService.class);
		alarmManager.cancel(PendingIntent.getBroadcast(context, 0, ring, PendingIntent.FLAG_IMMUTABLE));
		alarmManager.cancel(PendingIntent.getService(context, SNOW_CHECK_REQUEST, check, PendingIntent.FLAG_IMMUTABLE));
		if (next == null) return;
		Parcel out = Parcel.obtain();
		next.writeToParcel(out, 0);
		byte[] raw = out.marshall();
		out.recycle();
		if (next.snowAlarmType > 0 && next.id != snoozeId) {
			long checkTime = calculateAlarm(next.snowAlarmHours, next.snowAlarmMinutes, next.daysOfWeek).getTimeInMillis();
			setExact(alarmManager, Math.min(checkTime, next.time), PendingIntent.getService(context,
					SNOW_CHECK_REQUEST, check.putExtra(ALARM_RAW_DATA, raw), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		} else {
			setExact(alarmManager, next.time, PendingIntent.getBroadcast(context, 0,
					ring.putExtra(ALARM_RAW_DATA, raw), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
	}

	/** Exact, so the alarm is not delayed; inexact only where exact alarms are not allowed. */
	public static void setExact(AlarmManager alarmManager, long time, PendingIntent operation) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()) {
			alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, operation);
		} else {
			alarmManager.set(AlarmManager.RTC_WAKEUP, time, operation);
		}
	}

	public static String formatTime(Context context, Calendar calendar) {
		return DateFormat.getTimeFormat(context).format(calendar.getTime());
	}
}
