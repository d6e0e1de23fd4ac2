/*
 * Plays an alarm and manages its vibration, snooze, timeout and dismissal as a foreground service
 * driven by action intents. A play action stores the alarm in currentAlarm and records the call
 * state. Later snooze or dismiss actions work on that stored alarm. Sound comes from a RadioPlayer
 * built from an ExtractorRendererBuilder for the ringtone, a bundled asset or a raw resource;
 * radio alarms go to RadioManager instead. A Handler runs the delayed timeout, vibration stop and
 * auto-snooze. Ending an alarm sends a kill broadcast that the alert activity and AlarmReceiver
 * both receive.
 */
package de.telbevex.android.alarmclock;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.os.Message;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.exoplayer2.util.Util;

import de.telbevex.android.R;
import de.telbevex.android.manager.RadioManager;
import de.telbevex.android.player.ExtractorRendererBuilder;
import de.telbevex.android.player.RadioPlayer;

import java.io.IOException;
import java.util.Calendar;

/**
 * Manages playing ringtone and vibrating the device.
 */
public class AlarmKlaxonService extends Service implements RadioPlayer.Listener {
    public static final String TAG = AlarmKlaxonService.class.getSimpleName();
    public static final String NOTIFICATION_CHANNEL_ID = "de.telbevex.android.herford_" + TAG;

    /** Play alarm up to 10 minutes before silencing */
    private static final int ALARM_TIMEOUT_SECONDS = 10 * 60;

    /**
     * With repeat index 0 the vibrator waits 500 ms, vibrates 500 ms and loops. The cancel message
     * sent 1000 ms after the start therefore leaves a single 500 ms buzz.
     */
    public static final long[] VIBRATE_PATTERN = {500, 500};

    public static final String ACTION_SNOOZE = "snooze";
    public static final String ACTION_DISMISS_ALARM = "dismiss";
    public static final String ACTION_PLAY_RINGTONE = "play";
    public static final String ACTION_PLAY_RADIO = "play_radio";
    public static final String ACTION_DISMISS_RADIO = "dismiss_radio";
    public static final String ACTION_DISMISS_ALL = "dismiss_all";

    public static final int NOTIFICATION_ID = 987;

    /**
     * Message codes for the handler. Each one is cancelled on its own with removeMessages.
     */
    private static final int ALARM_TIMEOUT_ID = 1000;
    private static final int ALARM_VIBRATE_CANCEL_ID = 1001;
    public static final int AUTO_SNOOZE_ID = 2000;
    public static final String ASSETS_RINGTONE_PREFIX = "assets://";

    public Vibrator vibrator;
    /**
     * Set by the play actions and read by snooze, kill and the phone listener. It stays null until
     * a play action arrives, so snooze then does nothing.
     */
    public Alarm currentAlarm;
    /**
     * Call state recorded when a play action arrives. The phone listener compares against it, so a
     * call already running at that moment does not end the alarm.
     */
    public int callState;
    public TelephonyManager telephonyManager;
    public String userAgent;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static Intent createActionIntent(Context context, Alarm alarm, String action) {
        Intent intent = new Intent(context, AlarmKlaxonService.class);
        intent.putExtra("de.innomos.alarmclock.intent.extra.alarm", alarm);
        intent.setAction(action);

        return intent;
    }

    @SuppressLint("HandlerLeak")
    public final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ALARM_TIMEOUT_ID:
                    // Alarm has timed out, turn it off
                    broadcastKill(AlarmKlaxonService.this, (Alarm)msg.obj);
                    stopSelf();
                    break;
                case ALARM_VIBRATE_CANCEL_ID:
                    vibrator.cancel();
                    break;
                case AUTO_SNOOZE_ID:
                    autoSnooze();
                    break;
            }
        }
    };

    public boolean isPlaying = false;
    /**
     * Set when a player is created or after an error, so the next startRadioPlayer prepares the
     * player again.
     */
    public boolean needsPrepare;
    public RadioPlayer radioPlayer;
    public ExtractorRendererBuilder rendererBuilder;

    public void autoSnooze() {
        // Passes 4 on to Alarms.saveSnoozeAlert, where a user snooze passes 0.
        snoozeAlarm(4);
    }
    
    public final void scheduleTimeout(Alarm alarm) {
        // The delay is 10 * 60 * 1000 = 600000 ms. stop() removes a pending timeout, and play()
        // calls stop() first, so at most one timeout is pending.
        handler.sendMessageDelayed(handler.obtainMessage(ALARM_TIMEOUT_ID, alarm),
                ALARM_TIMEOUT_SECONDS * 1000);
    }

    public final void startVibration(Alarm alarm) {

        // Start the vibration and cancel it again after 1000ms
        vibrate(alarm, true);

    }

    /**
     * first is true only from startVibration, which also schedules the cancel. If the alarm does
     * not vibrate, any running vibration is stopped.
     */
    public final void vibrate(Alarm alarm, boolean first) {
        if (alarm.vibrate) {
            vibrator.vibrate(VIBRATE_PATTERN, 0);

            if (first) {
                handler.sendMessageDelayed(handler.obtainMessage(ALARM_VIBRATE_CANCEL_ID, alarm), 1000);
            }

        } else {
            vibrator.cancel();
        }
    }

    public final PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String ignored) {
            // The user might already be in a call when the alarm fires. When
            // we register onCallStateChanged, we get the initial in-call state
            // which kills the alarm. Check against the initial call state so
            // we don't kill the alarm during a call.
            if (state != TelephonyManager.CALL_STATE_IDLE && state != callState) {
                // Any state other than idle that differs from the recorded one, such as an
                // incoming call, ends the alarm and stops the service.
                broadcastKill(AlarmKlaxonService.this, currentAlarm);
                stopSelf();
            }
        }
    };

    /**
     * From API 31 the call state needs READ_PHONE_STATE, as the listener does; without it the phone
     * counts as idle.
     */
    public final int getCallStateOrIdle() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            return telephonyManager.getCallState();
        }
        return TelephonyManager.CALL_STATE_IDLE;
    }

    public final void cancelKillTimeout() {
        handler.removeMessages(AlarmKlaxonService.ALARM_TIMEOUT_ID);
    }

    /**
     * Broadcasts that the current alarm was killed.
     */
    public final void killCurrentAlarm() {
        broadcastKill(this, currentAlarm);
    }

    /** Managed access to the NotificationManager. */
    public final NotificationManager getNotificationManager() {
        return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Cancels a fixed notification id and any pending auto-snooze, stops playback, and ends the
     * service without sending a kill broadcast.
     */
    public final void dismissService() {
        // Stop the service. (Don't broadcast an intent to update the UI.)
        NotificationManager notificationManager = getNotificationManager();
        notificationManager.cancel(543);

        handler.removeMessages(AUTO_SNOOZE_ID);

        AlarmKlaxonService.this.stop();
        stopSelf();
    }

    /**
     * Handle receiving an intent related to alarm playback.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        // A sticky restart delivers a null intent. The service stops instead of resuming an alarm
        // it no longer knows.
        if (intent == null) {
            stopSelf();
            return Service.START_NOT_STICKY;
        }

        String action = intent.getAction();

        if (ACTION_PLAY_RINGTONE.equals(action)) {
            final Alarm alarm = intent.getParcelableExtra("de.innomos.alarmclock.intent.extra.alarm");
            if (alarm == null) {
                stopSelf();
                return Service.START_NOT_STICKY;
            }

            // play() runs before currentAlarm and callState are updated, and before a pending
            // auto-snooze is cancelled. Returning START_STICKY lets the system restart the service
            // while the alarm rings.
            play(alarm);

            currentAlarm = alarm;
            callState = getCallStateOrIdle();

            handler.removeMessages(AUTO_SNOOZE_ID);

            return Service.START_STICKY;

        } else if (ACTION_PLAY_RADIO.equals(action)) {
            final Alarm alarm = intent.getParcelableExtra("de.innomos.alarmclock.intent.extra.alarm");
            if (alarm == null) {
                stopSelf();
                return Service.START_NOT_STICKY;
            }

            currentAlarm = alarm;
            callState = getCallStateOrIdle();

            playRadioAlarm(this, alarm);

            return Service.START_STICKY;

        } else if (ACTION_SNOOZE.equals(action)) {
            // snoozeAlarm needs currentAlarm from an earlier play action. The radio stream is
            // stopped before the service is dismissed.
            snoozeAlarm(0);

            stopRadioStream();

            dismissService();
            return Service.START_NOT_STICKY;

        } else if (ACTION_DISMISS_ALARM.equals(action)) {
            dismissService();
        } else if (ACTION_DISMISS_RADIO.equals(action)) {

            stopRadioStream();

            dismissService();
        } else if (ACTION_DISMISS_ALL.equals(action)) {

            stopRadioStream();

            dismissService();
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * Radio alarms are played by RadioManager, not by this service's player, so stop() does not
     * end them; the dismiss and snooze actions call stopRadioStream for that. The one-shot pattern
     * gives two 250 ms pulses, each after a 250 ms pause.
     */
    public final void playRadioAlarm(Context context, final Alarm alarm) {
        RadioManager radioManager = RadioManager.getInstance(context.getApplicationContext());
        radioManager.resume();

        if (alarm.newsStream == null) {
            radioManager.playAlarm();
        } else {
            radioManager.playNewsAlarm(alarm);
        }

        if (alarm.vibrate) {
            Vibrator vibrator = (Vibrator) context.getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(new long[]{250, 250, 250, 250}, -1);
        }
    }

    /**
     * The player is created only when none exists, so a new rendererBuilder takes effect only
     * after stop() or releaseRadioPlayer() has released the old player. Playback is requested on
     * every call.
     */
    public final void startRadioPlayer() {
        if (radioPlayer == null) {
            radioPlayer = new RadioPlayer(getApplicationContext(), rendererBuilder);
            radioPlayer.addListener(this);
            needsPrepare = true;
        }

        if (needsPrepare) {
            radioPlayer.prepare();
            needsPrepare = false;
        }

        radioPlayer.setPlayWhenReady(true);
    }

    public final void releaseRadioPlayer() {
        if (radioPlayer != null) {
            radioPlayer.release();
            radioPlayer = null;
        }
    }

    /**
     * The timeout sent is the time since the alarm's scheduled time. A null alarm sends nothing.
     */
    public final void broadcastKill(Context context, Alarm alarm) {
        if (alarm != null) {
            long timeOut = System.currentTimeMillis() - alarm.time;

            sendKillBroadcast(context, alarm, timeOut);
        }
    }

    public static void sendKillBroadcast(Context context, Alarm alarm, long timeout) {
        // Converts milliseconds to whole minutes, rounded. For example, 90000 ms is 1.5 minutes,
        // which rounds to 2.
        int minutes = (int) Math.round(timeout / (1000.0 * 60.0));

        Intent alarmKilled = new Intent("de.innomos.alarmclock.alarm_killed");
        alarmKilled.putExtra("de.innomos.alarmclock.intent.extra.alarm", alarm);
        alarmKilled.putExtra("de.innomos.alarmclock.alarm_killed_timeout", minutes);

        // registered receivers
        context.sendBroadcast(alarmKilled);

        // explicitly to AlarmReceiver
        Intent alarmKilled2 = new Intent("de.innomos.alarmclock.alarm_killed");
        // An explicit component is set so AlarmReceiver gets the kill even if it registers no
        // matching filter. The first broadcast reaches dynamically registered receivers such as
        // the alert activity.
        alarmKilled2.setClass(context, AlarmReceiver.class);
        alarmKilled2.putExtra("de.innomos.alarmclock.intent.extra.alarm", alarm);
        alarmKilled2.putExtra("de.innomos.alarmclock.alarm_killed_timeout", minutes);

        context.sendBroadcast(alarmKilled2);
    }

    /**
     * Play the alarm specified in Alarm.alert.
     * @param alarm The alarm.
     */
    public void play(Alarm alarm) {
        // Releases any earlier player and pending timeout first, so the renderer builder chosen
        // below is used for a new player.
        stop();

        if (!alarm.silent) {
            Uri alarmNoise = alarm.alert;

            // Fall back on the default alarm if the alarm has no alert set.
            if (alarmNoise == null) {
                alarmNoise = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            }

            // During a call the bundled sound is started with no volume check and no vibration.
            if (getCallStateOrIdle() != TelephonyManager.CALL_STATE_IDLE) {
                // During a call a bundled sound is played instead of the alert.
                rendererBuilder = new ExtractorRendererBuilder(this, userAgent,
                        Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.radio_ams));

                startRadioPlayer();
            } else {
                try {
                    String alarmNoiseUriString = alarmNoise.toString();

                    if (alarmNoiseUriString.startsWith(ASSETS_RINGTONE_PREFIX)) {
                        String assetFile = alarmNoiseUriString.substring(ASSETS_RINGTONE_PREFIX.length());

                        rendererBuilder = new ExtractorRendererBuilder(this, userAgent,
                                Uri.parse("file:///android_asset/" + assetFile));
                    } else {
                        rendererBuilder = new ExtractorRendererBuilder(this, userAgent,
                                alarmNoise);
                    }

                    startRadioPlayer();

                    startPlaybackIfAudible();

                    startVibration(alarm);

                } catch (Exception e) {
                    // Any failure while building or starting the chosen sound falls back to a
                    // bundled raw resource. A second failure is only logged.
                    e.printStackTrace();
                    // Couldn't play the chosen ringtone. Try the app's preset ringtone.
                    try {
                        rendererBuilder = new ExtractorRendererBuilder(this, userAgent,
                                Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.ams_news_intro));

                        startRadioPlayer();

                        startPlaybackIfAudible();

                        startVibration(alarm);
                    } catch (Exception ex) {
                        Log.e("Alarm", "Failed to play fallback ringtone", ex);
                    }
                }
            }
        }

        // The timeout and isPlaying are set even for silent alarms or when both sounds failed, so
        // the alarm still ends after ten minutes.
        scheduleTimeout(alarm);

        isPlaying = true;
    }

    /**
     * Starts a snooze alarm and a corresponding notification.
     */
    public final void snoozeAlarm(int autoSnooze) {

        if (currentAlarm != null) {
            // The delay is read before killCurrentAlarm and stop. The new time is now plus delay:
            // a delay of 10 gives now + 600000 ms.
            int snoozeMinutes = currentAlarm.snoozeDelay;
            killCurrentAlarm();
            stop();

            handler.removeMessages(AUTO_SNOOZE_ID);

            long time = System.currentTimeMillis() + snoozeMinutes * 60 * 1000;

            // Enable the new snooze alarm
            if (Alarms.saveSnoozeAlert(
                    this,
                    currentAlarm.id,
                    time,
                    autoSnooze)) {
                // Get the display time for the snooze
                showSnoozeNotification(snoozeMinutes, time);
            } else {
                // The snooze was not saved; remove the notification for this alarm.
                NotificationManager notificationManager = getNotificationManager();
                notificationManager.cancel(currentAlarm.id);
            }
        }
    }

    /**
     * Starts playback unless the alarm stream volume is zero.
     */
    public final void startPlaybackIfAudible() throws IOException, IllegalArgumentException, IllegalStateException {

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Playback is requested only when the alarm stream volume is above zero.
        if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
            radioPlayer.setPlayWhenReady(true);
        }
    }

    public final void showSnoozeNotification(int snoozeMinutes, long time) {
        // Get the display time for the snooze and update the notification.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);

        String label = currentAlarm.getLabelOrDefault(this);

        // Notify the user that the alarm has been snoozed.
        Intent cancelSnooze = new Intent(this, AlarmReceiver.class);
        cancelSnooze.setAction("de.innomos.alarmclock.cancel_snooze");
        cancelSnooze.putExtra("de.innomos.alarmclock.alarm_id", currentAlarm.id);
        // currentAlarm.id is the request code, so each alarm gets its own pending intent. Tapping
        // the notification sends the cancel-snooze broadcast to AlarmReceiver.
        PendingIntent broadcast =
                PendingIntent.getBroadcast(this, currentAlarm.id, cancelSnooze, PendingIntent.FLAG_IMMUTABLE);

        NotificationManager nm = getNotificationManager();

        String alarmTime = Alarms.formatTime(this, c);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(getString(R.string.alarm_notify_snooze_label, label))
                .setContentText(getString(R.string.alarm_notify_snooze_text, alarmTime))
                .setContentIntent(broadcast);

        Notification n = builder.build();
        n.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONGOING_EVENT;
        // Posted under the alarm id, the same id the alert activity and snoozeAlarm cancel.
        nm.notify(currentAlarm.id, n);

        String displayTime = getString(R.string.alarm_alert_snooze_set, snoozeMinutes);

        // Display the snooze minutes in a toast.
        Toast.makeText(this, displayTime, Toast.LENGTH_LONG).show();
    }

    public final void stopRadioStream() {
        RadioManager radioManager = RadioManager.getInstance(this);

        radioManager.stopStream();
    }

    /**
     * Stops alarm audio and vibration and cancels the alarm timeout.
     */
    public void stop() {

        // The player and vibrator are touched only while playing, but the timeout is cancelled
        // every time.
        if (isPlaying) {
            isPlaying = false;

            if (radioPlayer != null) {
                radioPlayer.release();
                radioPlayer = null;
            }

            vibrator.cancel();
        }

        cancelKillTimeout();
    }

    @Override
    public void onCreate() {
        // The user agent is built once and passed to every renderer builder created in play().
        userAgent = Util.getUserAgent(this, "RadioAMS");

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // The listener is registered only with the phone-state permission. Without it no call
        // interrupts the alarm, and getCallStateOrIdle reports idle.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }

        // Make sure the service does not get paused while we own a wake lock
        AlarmAlertWakeLock.acquireCpuWakeLock(this);

        // Callers start this service with startForegroundService, so startForeground has to run
        // right after creation.
        startForegroundNotification();
    }

    public final void startForegroundNotification() {
        // From API 26 notifications need a channel. This low-importance silent channel is also
        // used by the snooze notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager=(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationManager != null) {
                NotificationChannel channel=
                        new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                                getString(R.string.app_name),
                                NotificationManager.IMPORTANCE_LOW);

                channel.setSound(null, null);
                notificationManager.createNotificationChannel(channel);
            }
        }

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                        .setSmallIcon(R.drawable.impressum)
                        .setChannelId(NOTIFICATION_CHANNEL_ID)
                        .setAutoCancel(true)
                        .setOngoing(true);

        Notification notification = builder.build();

        startForeground(NOTIFICATION_ID, notification);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops playback before unregistering the call listener and releasing the wake lock
        // acquired in onCreate. stopForeground(true) also removes the foreground notification.
        stop();

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }

        AlarmAlertWakeLock.releaseCpuLock();

        releaseRadioPlayer();

        stopForeground(true);
    }

    // RadioPlayer.Listener implementation

    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {

    }

    @Override
    public void onError(Exception e) {
        Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        // The error is shown as a toast, and the next startRadioPlayer call prepares the player
        // again.
        needsPrepare = true;
    }
}
