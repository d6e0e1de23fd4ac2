package de.telbevex.android.alarmclock;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import androidx.core.content.ContextCompat;

import de.telbevex.android.ui.activity.MainActivity;

/**
 * The old alarm clock's receiver: a due alarm (ALARM_ALERT with the alarm as raw Parcel bytes) starts
 * the ringing (radio when the alarm has a radio stream) and the alert screen, and the next alarm is
 * scheduled; the snooze notification's tap cancels the snooze; a killed alarm loses its notification.
 */
public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("de.innomos.alarmclock.cancel_snooze".equals(action)) {
			Alarms.saveSnoozeAlert(context, -1, -1, 0);
			return;
		}
		Alarm alarm = action == null ? null : action.equals(Alarms.ALARM_ALERT_ACTION)
				? unmarshallAlarm(intent) : intent.getParcelableExtra("de.innomos.alarmclock.intent.extra.alarm");
		if (alarm == null) return;
		if ("de.innomos.alarmclock.alarm_killed".equals(action)) {
			((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(alarm.id);
			return;
		}
		if (!Alarms.ALARM_ALERT_ACTION.equals(action)) return;
		Alarms.disableExpiredAlarms(context);
		Alarms.saveSnoozeAlert(context, -1, -1, 0);
		String play = alarm.radioStream != null ? AlarmKlaxonService.ACTION_PLAY_RADIO : AlarmKlaxonService.ACTION_PLAY_RINGTONE;
		ContextCompat.startForegroundService(context, AlarmKlaxonService.createActionIntent(context, alarm, play));
		context.startActivity(AlarmAlertFullScreen.prepareIntent(context, alarm, AlarmAlertFullScreen.ALARM_ALERT_TYPE_FULL_SCREEN_SNOOZE)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	public static Alarm unmarshallAlarm(Intent intent) {
		byte[] data = intent.getByteArrayExtra(Alarms.ALARM_RAW_DATA);
		if (data == null) return null;
		Parcel in = Parcel.obtain();
		in.unmarshall(data, 0, data.length);
		in.setDataPosition(0);
		Alarm alarm = Alarm.CREATOR.createFromParcel(in);
		in.recycle();
		return alarm;
	}

	/** Opens the old main screen on the tab with this tag. */
	public static void openMainTabActivity(Context context, Alarm alarm, String tab) {
		context.startActivity(new Intent(context, MainActivity.class)
				.putExtra(MainActivity.PARAM_SELECT_TAB_BY_TAG, tab)
				.putExtra(MainActivity.PARAM_ALERT_ID, alarm.id)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}
}
