package de.telbevex.android.alarmclock;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import de.telbevex.android.R;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * An alarm of the old alarm clock: its time and repeat days, sound (alert), the radio, news and
 * metadata streams it may play instead, and the snow/ice alarm (type 0 none, 1 ice, 2 snow, 3 both;
 * offsets in minutes; the early check time in snowAlarmHours:snowAlarmMinutes).
 */
public class Alarm implements Parcelable {

	public int id;
	public boolean enabled;
	public int hour;
	public int minutes;
	public DaysOfWeek daysOfWeek;
	/** When it rings next. */
	public long time;
	public boolean vibrate;
	public String label;
	public Uri alert;
	public boolean silent;
	public Uri newsStream;
	public Uri radioStream;
	public Uri metaStream;
	public int snoozeDelay;
	public int snowAlarmType;
	public int smallSnowAlarmOffset;
	public int bigSnowAlarmOffset;
	public int smallIceAlarmOffset;
	public int bigIceAlarmOffset;
	public int snowAlarmHours;
	public int snowAlarmMinutes;

	/** An empty or null string gives no alert (silent when it is "silent") or no stream. */
	public Alarm(int id, boolean enabled, int hour, int minutes, DaysOfWeek daysOfWeek, boolean vibrate, String label,
				 String alert, String newsStream, String radioStream, String metaStream, int snoozeDelay, int snowAlarmType,
				 int smallSnowAlarmOffset, int bigSnowAlarmOffset, int smallIceAlarmOffset, int bigIceAlarmOffset,
				 int snowAlarmHours, int snowAlarmMinutes) {
		this.id = id;
		this.enabled = enabled;
		this.hour = hour;
		this.minutes = minutes;
		this.daysOfWeek = daysOfWeek;
		this.vibrate = vibrate;
		this.label = label;
		this.silent = "silent".equals(alert);
		this.alert = silent ? null : uri(alert);
		this.newsStream = uri(newsStream);
		this.radioStream = uri(radioStream);
		this.metaStream = uri(metaStream);
		this.snoozeDelay = snoozeDelay;
		this.snowAlarmType = snowAlarmType;
		this.smallSnowAlarmOffset = smallSnowAlarmOffset;
		this.bigSnowAlarmOffset = bigSnowAlarmOffset;
		this.smallIceAlarmOffset = smallIceAlarmOffset;
		this.bigIceAlarmOffset = bigIceAlarmOffset;
		this.snowAlarmHours = snowAlarmHours;
		this.snowAlarmMinutes = snowAlarmMinutes;
	}

	private static Uri uri(String value) {
		return value == null || value.isEmpty() ? null : Uri.parse(value);
	}

	private static String string(Uri uri) {
		return uri == null ? null : uri.toString();
	}

	public String getLabelOrDefault(Context context) {
		return label == null || label.isEmpty() ? context.getString(R.string.alarm_default_label) : label;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(id);
		out.writeInt(enabled ? 1 : 0);
		out.writeInt(hour);
		out.writeInt(minutes);
		out.writeInt(daysOfWeek.getCoded());
		out.writeLong(time);
		out.writeInt(vibrate ? 1 : 0);
		out.writeString(label);
		out.writeString(silent ? "silent" : string(alert));
		out.writeString(string(newsStream));
		out.writeString(string(radioStream));
		out.writeString(string(metaStream));
		out.writeIntArray(new int[]{snoozeDelay, snowAlarmType, smallSnowAlarmOffset, bigSnowAlarmOffset,
				smallIceAlarmOffset, bigIceAlarmOffset, snowAlarmHours, snowAlarmMinutes});
	}

	public static final Creator<Alarm> CREATOR = new Creator<Alarm>() {
		@Override
		public Alarm createFromParcel(Parcel in) {
			int id = in.readInt();
			boolean enabled = in.readInt() == 1;
			int hour = in.readInt();
			int minutes = in.readInt();
			DaysOfWeek days = new DaysOfWeek(in.readInt());
			long time = in.readLong();
			boolean vibrate = in.readInt() == 1;
			String label = in.readString();
			String alert = in.readString();
			String news = in.readString();
			String radio = in.readString();
			String meta = in.readString();
			int[] n = in.createIntArray();
			Alarm alarm = new Alarm(id, enabled, hour, minutes, days, vibrate, label, alert, news, radio, meta,
					n[0], n[1], n[2], n[3], n[4], n[5], n[6], n[7]);
			alarm.time = time;
			return alarm;
		}

		@Override
		public Alarm[] newArray(int size) {
			return new Alarm[size];
		}
	};

	/** The repeat days as bits, bit 0 Monday to bit 6 Sunday (as AlarmStore keeps them). */
	public static class DaysOfWeek {

		private int days;

		public DaysOfWeek(int days) {
			this.days = days;
		}

		public int getCoded() {
			return days;
		}

		public boolean isRepeatSet() {
			return days != 0;
		}

		public void set(DaysOfWeek other) {
			days = other.days;
		}

		/** day: 0 Monday to 6 Sunday. */
		public void set(int day, boolean set) {
			days = set ? days | (1 << day) : days & ~(1 << day);
		}

		/** Days from the calendar's day to the next repeat day (0 when it is one), or -1 without repeat. */
		public int getNextAlarm(Calendar calendar) {
			if (days == 0) return -1;
			int today = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
			int day = 0;
			while ((days & (1 << ((today + day) % 7))) == 0) day++;
			return day;
		}

		/** "Mo, Mi" style short names; with no day, "never" when showNever, else "". */
		public String toString(Context context, boolean showNever) {
			if (days == 0) return showNever ? context.getString(R.string.alarm_repeat_never) : "";
			if (days == 0x7f) return context.getString(R.string.alarm_repeat_every_day);
			String[] names = new DateFormatSymbols().getShortWeekdays();
			StringBuilder text = new StringBuilder();
			for (int day = 0; day < 7; day++) {
				if ((days & (1 << day)) == 0) continue;
				if (text.length() > 0) text.append(", ");
				// Calendar numbers the days from Sunday = 1
				text.append(names[day == 6 ? Calendar.SUNDAY : Calendar.MONDAY + day]);
			}
			return text.toString();
		}
	}
}
