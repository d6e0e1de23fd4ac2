/*
 * Runs a foreground service that sounds an alarm as a ringtone or a radio stream, optionally
 * vibrates, and ends the alarm on snooze, dismiss, timeout or a call. onStartCommand dispatches on
 * the intent action. "play" and "play_radio" replace any current player and record the alarm and
 * the call state; the snooze and dismiss actions stop playback and end the service. player,
 * playing and currentAlarm are shared by playAlarm, playRadio, stopAlarm and snooze. A main-looper
 * handler delivers delayed messages that end vibration and the alarm.
 */
package de.telbevex.android.app.alarmclock;

import app.consent.Logger;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import java.util.Calendar;

import util.AssetUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import de.telbevex.android.app2.R;

import notification.NotificationDismisser;

import player.AlarmPlayer;
import player.RadioAlarmPlayer;
import player.RingtonePlayer;

/**
 * Manages playing ringtone or radio and vibrating the device.
 */
public class AlarmKlaxonService extends Service {

    public static final String TAG = AlarmKlaxonService.class.getSimpleName();

    public static final String CHANNEL_ID = "de.telbevex.android.herford_" + AlarmKlaxonService.class.getSimpleName();

    /**
     * With repeat index 0 in startVibration, this waits 500 ms and then vibrates for 500 ms,
     * looping until cancelled.
     */
    public static final long[] VIBRATE_PATTERN = new long[]{500, 500};

    static final int KILLED_BY_SNOOZE = 6;

    private static final int AUTO_STOP_TIMEOUT = 10 * 60 * 1000;  // 10 minutes
    private static final int AUTO_STOP_VIBRATION_DELAY = 1000;    // 1 second

    private static final int AUTO_STOP_MESSAGE = 1000;
    private static final int AUTO_STOP_VIBRATION = 1001;
    private static final int SNOOZE_TIMEOUT_MESSAGE = 2000;

    /**
     * Set by playAlarm and cleared by stopAlarm. stopAlarm stops the player and vibrator only
     * while this is true, so a radio player, which never sets it, is left to releasePlayer or
     * stopPlayer.
     */
    public boolean playing = false;
    public AlarmPlayer player;
    public Alarm currentAlarm;
    public Vibrator vibrator;
    public TelephonyManager telephonyManager;
    public int initialCallState;

    /**
     * Bound to the main looper, so messages are handled on the main thread, the same thread as the
     * service's lifecycle callbacks.
     */
    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case AUTO_STOP_VIBRATION:
                    vibrator.cancel();
                    break;
                case AUTO_STOP_MESSAGE:
                    // msg.obj is the alarm that was handed to scheduleAutoStop.
                    sendAlarmKilled(AlarmKlaxonService.this, (Alarm) msg.obj);
                    stopSelf();
                    break;
                case SNOOZE_TIMEOUT_MESSAGE:
                    onSnoozeTimeout();
                    break;
            }
        }
    };

    public void onSnoozeTimeout() {
        snooze();
    }


    public final PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String ignored) {
            // Kill the alarm on a call state change, but not for the call
            // state that was current when the alarm started.
            if (state != TelephonyManager.CALL_STATE_IDLE && state != initialCallState) {
                // The kill broadcast is sent before stopSelf. onDestroy then stops the alarm and
                // releases the player.
                sendAlarmKilled(AlarmKlaxonService.this, currentAlarm);
                stopSelf();
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Logger.instance.log("AlarmKlaxonService.onCreate:");
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        // Listen for incoming calls to kill the alarm.
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // The listener is registered only when READ_PHONE_STATE is granted; without that
        // permission, calls never end the alarm.
        if (hasPhoneStatePermission()) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }

        NotificationDismisser.register(this);
    }

    @Override
    public void onDestroy() {
        Logger.instance.log("AlarmKlaxonService.onDestroy:");
        super.onDestroy();

        // stopAlarm runs first to stop a ringtone player and remove the auto-stop message.
        // releasePlayer then frees any radio player that stopAlarm skipped because playing was
        // false.
        stopAlarm();

        if (hasPhoneStatePermission()) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }

        NotificationDismisser.unregister();

        releasePlayer();
        stopForeground(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final Logger log = Logger.instance;
        log.log("AlarmKlaxonService.onStartCommand:");

        // Called first for every start, including a null intent, so the service is in the
        // foreground before any branch can call stopSelf.
        startForegroundNotification();

        // No intent, tell the system not to restart us.
        if (intent == null) {
            log.log("AlarmKlaxonService.onStartCommand: intent is null, stopping service");
            stopSelf();
            return START_NOT_STICKY;
        }

        final String action = intent.getAction();
        log.log("AlarmKlaxonService.onStartCommand: intentAction = " + action);

        if ("play".equals(action)) {
            // The alarm arrives as a parcelable extra under the same key that createActionIntent
            // writes.
            Alarm alarm = intent.getParcelableExtra("de.innomos.alarmclock.intent.extra.alarm");
            if (alarm == null) {
                log.log("AlarmKlaxonService.onStartCommand(ACTION_PLAY_RINGTONE): AlarmKlaxon failed to parse the alarm from the intent");
                stopSelf();
                return START_NOT_STICKY;
            }
            playAlarm(alarm);
            currentAlarm = alarm;

            // Record the initial call state here so that the new alarm has the
            // newest state.
            if (hasPhoneStatePermission()) {
                initialCallState = telephonyManager.getCallState();
            } else {
                initialCallState = TelephonyManager.CALL_STATE_IDLE;
            }

            // Removes any pending snooze timeout so that a message posted earlier cannot snooze
            // the alarm that is now ringing.
            handler.removeMessages(SNOOZE_TIMEOUT_MESSAGE);
            // START_STICKY lets the system restart the service if it is killed while the alarm
            // sounds. Such a restart delivers a null intent, which the null branch turns into a
            // stop.
            return START_STICKY;
        } else if ("play_radio".equals(action)) {
            final Alarm newAlarm = intent.getParcelableExtra("de.innomos.alarmclock.intent.extra.alarm");
            if (newAlarm == null) {
                log.log("AlarmKlaxonService.onStartCommand(ACTION_PLAY_RADIO): AlarmKlaxon failed to parse the alarm from the intent");
                stopSelf();
                return START_NOT_STICKY;
            }

            // Record the play state
            currentAlarm = newAlarm;
            if (hasPhoneStatePermission()) {
                initialCallState = telephonyManager.getCallState();
            } else {
                initialCallState = TelephonyManager.CALL_STATE_IDLE;
            }

            playRadio(this, newAlarm);
            return START_STICKY;
        } else {
            // stopping radio or alarm or both
            if ("snooze".equals(action)) {
                // snooze ends the alarm through stopAlarm. stopPlayer also stops a radio player
                // that stopAlarm left alone because playing was false. finishService then cancels
                // notification 543 and stops the service.
                snooze();
                stopPlayer();
                finishService();
            } else if ("dismiss".equals(action)) {
                // dismiss does not call stopPlayer. stopAlarm stops the player only when playing
                // is true, and onDestroy releases whatever player remains.
                finishService();
            } else if ("dismiss_radio".equals(action)) {
                stopPlayer();
                finishService();
            } else if ("dismiss_all".equals(action)) {
                stopPlayer();
                finishService();
            }
        }

        // We don't need to be restarted for these actions.
        return START_NOT_STICKY;
    }

    /**
     * Builds an explicit intent for this service that carries the alarm and an action string such
     * as "play", "snooze" or "dismiss", matching the strings that onStartCommand checks.
     */
    public static Intent createActionIntent(final Context context, final Alarm alarm, final String action) {
        Logger.instance.log("AlarmKlaxonService.createActionIntent: action = " + action);
        final Intent actionIntent = new Intent(context, AlarmKlaxonService.class);
        actionIntent.putExtra("de.innomos.alarmclock.intent.extra.alarm", alarm);
        actionIntent.setAction(action);
        return actionIntent;
    }

    public void cancelAutoStopTimeout() {
        handler.removeMessages(AUTO_STOP_MESSAGE);
    }

    public void startVibration(Alarm alarm) {
        // Repeat index 0 loops VIBRATE_PATTERN from its start. The AUTO_STOP_VIBRATION message
        // cancels it after AUTO_STOP_VIBRATION_DELAY, so vibration lasts about one second.
        if (alarm.vibrate) {
            vibrator.vibrate(VIBRATE_PATTERN, 0);
            handler.sendMessageDelayed(handler.obtainMessage(AUTO_STOP_VIBRATION, alarm), AUTO_STOP_VIBRATION_DELAY);
        } else {
            vibrator.cancel();
        }
    }

    public void scheduleAutoStop(Alarm alarm) {
        // Posted on each playAlarm and removed by stopAlarm through cancelAutoStopTimeout. Only an
        // alarm left sounding for 600000 ms, which is 10 minutes, reaches the AUTO_STOP_MESSAGE
        // case.
        handler.sendMessageDelayed(handler.obtainMessage(AUTO_STOP_MESSAGE, alarm), AUTO_STOP_TIMEOUT);
    }

    public void finishService() {
        getNotificationManager()
                .cancel(543);
        // The notification and the snooze timeout are cleared before stopAlarm and stopSelf.
        // onDestroy later calls stopAlarm again; by then playing is false, so that call only
        // removes the auto-stop message.
        handler.removeMessages(SNOOZE_TIMEOUT_MESSAGE);
        stopAlarm();
        stopSelf();
    }

    public NotificationManager getNotificationManager() {
        return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public boolean hasPhoneStatePermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    public void reportCurrentAlarmKilled() {
        sendAlarmKilled(this, currentAlarm);
    }

    public void playAlarm(Alarm alarm) {
        Logger.instance.log("AlarmKlaxonService.play:");

        // Stops the previous alarm and removes its auto-stop before a new player is created; a
        // radio alarm does not set playing, so its player is released here.
        stopAlarm();
        releasePlayer();

        // A silent alarm creates no player and no vibration, yet it still schedules the auto-stop
        // and sets playing, so it ends on timeout or dismiss like a sounding alarm.
        if (!alarm.silent) {
            Uri alarmNoise = alarm.ringtone;
            if (alarmNoise == null) {
                alarmNoise = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            }

            // Without READ_PHONE_STATE the phone is assumed to be idle, so the alarm plays
            // normally.
            boolean phoneIdle = true;
            if (hasPhoneStatePermission()) {
                phoneIdle = telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE;
            }
            if (!phoneIdle) {
                // During a call the in-call tone is only prepared, not played.
                player = new RingtonePlayer(this, Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.partset1seq));
            } else {
                try {
                    if (alarmNoise.toString().startsWith("assets://")) {
                        String file = alarmNoise.toString().substring(9);
                        player = new RingtonePlayer(this, AssetUtils.toUri(file));
                    } else {
                        player = new RingtonePlayer(this, alarmNoise);
                    }
                    startPlayback();
                    startVibration(alarm);

                } catch (Exception ex) {
                    // Use the fallback ringtone.
                    try {
                        // Any exception while creating or starting the chosen ringtone switches to
                        // a bundled raw resource. Vibration is then started from this path
                        // instead.
                        player = new RingtonePlayer(
                                this,
                                Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.test1_saida)
                        );
                        startPlayback();
                        startVibration(alarm);

                    } catch (Exception ex2) {
                        // At this point we just don't play anything.
                        Log.e(TAG, "Failed to play fallback ringtone", ex2);
                    }
                }
            }
        }

        scheduleAutoStop(alarm);
        playing = true;
    }

    public static void broadcastAlarmKilled(Context context, Alarm alarm, long timeout) {
        // Rounds elapsed milliseconds to whole minutes. For example, 150000 ms is 2.5 minutes and
        // rounds to 3, while 89000 ms is about 1.48 minutes and rounds to 1.
        final int minutes = (int) Math.round(timeout / 60000.0);

        // Broadcast within the app's package
        Intent alarmKilled = new Intent("de.innomos.alarmclock.alarm_killed");
        alarmKilled.setPackage(context.getPackageName());
        alarmKilled.putExtra("de.innomos.alarmclock.intent.extra.alarm", alarm);
        alarmKilled.putExtra("de.innomos.alarmclock.alarm_killed_timeout", minutes);
        context.sendBroadcast(alarmKilled);

        // Explicit broadcast to AlarmReceiver
        alarmKilled = new Intent("de.innomos.alarmclock.alarm_killed");
        alarmKilled.setClass(context, AlarmReceiver.class);
        alarmKilled.putExtra("de.innomos.alarmclock.intent.extra.alarm", alarm);
        alarmKilled.putExtra("de.innomos.alarmclock.alarm_killed_timeout", minutes);
        context.sendBroadcast(alarmKilled);
    }

    public void sendAlarmKilled(Context context, Alarm alarm) {
        if (alarm != null) {
            // The timeout is the time elapsed since alarm.time; when now is 600000 ms past it, the
            // broadcasts report 10 minutes. A null alarm, meaning no play action has arrived yet,
            // sends nothing.
            long timeout = System.currentTimeMillis() - alarm.time;
            broadcastAlarmKilled(context, alarm, timeout);
        }
    }

    public void playRadio(Context context, Alarm alarm) {
        // Ends the alarm or radio still sounding before the new player replaces it.
        stopAlarm();
        releasePlayer();
        player = new RadioAlarmPlayer(this, alarm);
        player.start();

        // The radio path vibrates once, because the four-element pattern with repeat -1 does not
        // loop. This path never sets playing or schedules the auto-stop.
        if (alarm.vibrate) {
            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            long[] pattern = {250, 250, 250, 250};
            v.vibrate(pattern, -1);
        }
    }

    public void stopAlarm() {
        Logger.instance.log("AlarmKlaxonService.stop:");

        // Guarded by playing, so repeated calls (snooze, then finishService, then onDestroy) stop
        // the player and vibrator only once.
        if (playing) {
            playing = false;
            // A silent alarm leaves no player to stop.
            if (player != null) {
                player.stop();
                player.release();
                player = null;
            }
            vibrator.cancel();
        }

        cancelAutoStopTimeout();
    }

    public void startPlayback() {
        Logger.instance.log("AlarmKlaxonService.startAlarm:");

        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        // Do not play alarms if stream volume is 0
        // (typically because ringer mode is silent).
        if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
            // When the alarm stream volume is zero, the player is created but never started, and
            // startVibration still runs afterwards.
            player.start();
        }
    }

    public void stopPlayer() {
        if (player != null) {
            player.stop();
        }
    }

    /**
     * Releases the current player, if any.
     */
    public void releasePlayer() {
        Logger.instance.log("AlarmKlaxonService.releasePlayer:");

        if (player != null) {
            player.release();
            player = null;
        }
    }

    public void snooze() {
        Logger.instance.log("AlarmKlaxonService.snooze:");
        if (currentAlarm != null) {
            reportCurrentAlarmKilled();
            stopAlarm();
            handler.removeMessages(SNOOZE_TIMEOUT_MESSAGE);

            // Measured from now: an alarm at 07:00 with 10 minutes snoozed at 07:05 rings again at
            // 07:15. The long literals keep the product from overflowing int.
            final long snoozeTime = System.currentTimeMillis() + currentAlarm.snoozeMinutes * 60L * 1000L;

            // The boolean result of setAlarm decides between posting the snooze notification and
            // cancelling the notification whose id is the alarm id.
            if (AlarmRepository.setAlarm(this, currentAlarm.id, snoozeTime, KILLED_BY_SNOOZE)) {
                scheduleSnoozeNotification(currentAlarm.snoozeMinutes, snoozeTime);
            } else {
                // Snooze was not set, cancel the alarm's notification.
                final NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                nm.cancel(currentAlarm.id);
            }
        }
    }

    public void scheduleSnoozeNotification(int delayMinutes, long snoozeTime) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(snoozeTime);

        Intent cancelSnooze = new Intent(this, AlarmReceiver.class);
        cancelSnooze.setAction("de.innomos.alarmclock.cancel_snooze");
        cancelSnooze.putExtra("de.innomos.alarmclock.alarm_id", currentAlarm.id);
        // FLAG_IMMUTABLE is set from API 31 on, where a PendingIntent must declare its mutability;
        // earlier versions pass no flags.
        int pendingFlags = Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_IMMUTABLE : 0;
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(this, currentAlarm.id, cancelSnooze, pendingFlags);
        final NotificationManager nm = getNotificationManager();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.stat_notify_alarm)
                .setContentTitle(getString(R.string.alarm_notify_snooze_title, currentAlarm.getLabelOrDefault(this)))
                .setContentText(getString(R.string.alarm_notify_snooze_text, AlarmRepository.formatTime(this, calendar)))
                .setContentIntent(pendingIntent);

        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONGOING_EVENT;
        // Posted with the alarm id, which is the same id that snooze cancels when setting the
        // snooze fails.
        nm.notify(currentAlarm.id, notification);
        Toast.makeText(this, getString(R.string.alarm_notify_snooze_label, delayMinutes), Toast.LENGTH_LONG).show();
    }

    public void startForegroundNotification() {
        // Channels exist from API 26 on, and re-creating an existing channel id does not add a
        // second channel. The channel has low importance and no sound, so the notification stays
        // silent while the player makes the alarm sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
                channel.setSound(null, null);
                manager.createNotificationChannel(channel);
            }
        }
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_alarm_white_24dp)
                .setChannelId(CHANNEL_ID)
                .setAutoCancel(true)
                .setOngoing(true);
        Logger.instance.log("AlarmKlaxonService.startForeground:");
        startForeground(987, builder.build());
    }
}
