/*
 * Recomputes the next alarm through AlarmRepository on every broadcast it receives. After a boot
 * it first calls setAlarm and refreshAlarms. It does nothing at all when the context has no
 * content resolver.
 */
package de.telbevex.android.app.alarmclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AlarmInitReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();

        if (context.getContentResolver() == null) {
            Log.e("Alarm",
                    "AlarmInitReceiver: FAILURE unable to get content resolver.  Alarms inactive.");
            return;
        }

        if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            AlarmRepository.setAlarm(context, -1, -1, 0);
            AlarmRepository.refreshAlarms(context);
        }
        AlarmRepository.updateNextAlarm(context, false);
    }

}
