package de.telbevex.android.app.alarmclock;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import de.telbevex.android.app2.R;

import java.util.Calendar;

/**
 * One ringing of an alarm, as AlarmRepository hands it to AlarmManager and the receiver, service and
 * alert screens pass it on: when it rings, its days, sound (ringtone, or the radio stream radioUri and
 * the news stream newsUri), vibration, label and snooze length.
 */
public class Alarm implements Parcelable {

    public int id;
    public long time;
    public DaySpec schedule;
    public boolean vibrate;
    public boolean silent;
    public String label;
    public Uri ringtone;
    public String radioUri;
    public String newsUri;
    public int snoozeMinutes;

    public Alarm(int id, long time, DaySpec schedule, boolean vibrate, String label, Uri ringtone, String radioUri, int snoozeMinutes) {
        this.id = id;
        this.time = time;
        this.schedule = schedule;
        this.vibrate = vibrate;
        this.label = label;
        this.ringtone = ringtone;
        this.radioUri = radioUri;
        this.snoozeMinutes = snoozeMinutes;
    }

    public String getLabelOrDefault(Context context) {
        return label == null || label.isEmpty() ? context.getString(R.string.alarm_default_label) : label;
    }

    /** "07:30 Wecker": the time it rings and its label. */
    public String describe(Context context) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return AlarmRepository.formatTime(context, calendar) + " " + getLabelOrDefault(context);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeLong(time);
        out.writeInt(schedule.getCoded());
        out.writeInt(vibrate ? 1 : 0);
        out.writeInt(silent ? 1 : 0);
        out.writeString(label);
        out.writeString(ringtone == null ? null : ringtone.toString());
        out.writeString(radioUri);
        out.writeString(newsUri);
        out.writeInt(snoozeMinutes);
    }

    public static final Creator<Alarm> CREATOR = new Creator<Alarm>() {
        @Override
        public Alarm createFromParcel(Parcel in) {
            int id = in.readInt();
            long time = in.readLong();
            DaySpec schedule = new DaySpec(in.readInt());
            boolean vibrate = in.readInt() == 1;
            boolean silent = in.readInt() == 1;
            String label = in.readString();
            String ringtone = in.readString();
            String radioUri = in.readString();
            String newsUri = in.readString();
            Alarm alarm = new Alarm(id, time, schedule, vibrate, label, ringtone == null ? null : Uri.parse(ringtone), radioUri, in.readInt());
            alarm.silent = silent;
            alarm.newsUri = newsUri;
            return alarm;
        }

        @Override
        public Alarm[] newArray(int size) {
            return new Alarm[size];
        }
    };

    /** The repeat days, bit 0 Monday to bit 6 Sunday, as the old version's DaysOfWeek keeps them. */
    public static final class DaySpec extends de.telbevex.android.alarmclock.Alarm.DaysOfWeek {

        public DaySpec(int days) {
            super(days);
        }

        public boolean isRepeating() {
            return isRepeatSet();
        }
    }
}
