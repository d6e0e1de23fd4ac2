package de.telbevex.android.alarmclock;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Schedules the next alarm when a broadcast arrives; after a boot it also
 * clears the snooze and disables expired alarms first.
 */
public class AlarmInitReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        String action = intent.getAction();
        ContentResolver contentResolver = context.getContentResolver();
        // Without a resolver, no alarm is scheduled at all.
        if (contentResolver == null) {
            Log.e("Alarm", "AlarmInitReceiver: FAILURE unable to get content resolver.  Alarms inactive.");
            return;
        }

        // Boot cleanup runs before setNextAlert, so the next alert is computed after the snooze is
        // cleared and expired alarms are disabled.
        if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            // Clear the snooze if the device was rebooted.
            Alarms.saveSnoozeAlert(context, -1, -1, 0);

            // Disable expired one time alarms.
            Alarms.disableExpiredAlarms(context);
        }

        // Register alarms
        Alarms.setNextAlert(context, false);
    }
}
