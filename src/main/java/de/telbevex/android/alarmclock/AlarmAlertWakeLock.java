/*
 * Holds one partial wake lock in a static field: acquiring it while one is held does nothing, so
 * one release frees it and clears the field for the next acquire.
 */
package de.telbevex.android.alarmclock;

import android.content.Context;
import android.os.PowerManager;

/** Keeps the CPU awake while an alarm rings. */
public class AlarmAlertWakeLock {

	private static PowerManager.WakeLock cpuWakeLock;

	public static synchronized void acquireCpuWakeLock(Context context) {
		if (cpuWakeLock != null) return;
		cpuWakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE))
				.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AlarmClock:ring");
		cpuWakeLock.acquire();
	}

	public static synchronized void releaseCpuLock() {
		if (cpuWakeLock != null) {
			cpuWakeLock.release();
			cpuWakeLock = null;
		}
	}
}
