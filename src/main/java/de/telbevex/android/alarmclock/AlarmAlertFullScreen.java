/*
 * Shows the ringing alarm as a full-screen window that can appear over the lock screen and turns
 * the screen on. Alarm data arrives as a parcel extra, and PARAM_TYPE picks the layout:
 * snooze/dismiss/radio buttons, or a single OK button. Button and key handlers send snooze or
 * dismiss actions to AlarmKlaxonService, then close the window. A receiver registered in onCreate
 * and unregistered in onDestroy closes the window when the service broadcasts that this alarm was
 * killed. onCreate and onResume both build the layout, so it is rebuilt each time the window
 * returns to the foreground.
 */
package de.telbevex.android.alarmclock;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import de.telbevex.android.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * AlarmAlert Activity.  Shows when an alarm is triggered.  Cancel buttons
 * dismiss this dialog and stop the alarm.
 */
public class AlarmAlertFullScreen extends FragmentActivity
{

    public static final String TAG = AlarmAlertFullScreen.class.getSimpleName();

    public static final String SCREEN_OFF = "screen_off";

    /**
     * Alarm being shown. It is read from the launch intent in onCreate and replaced in
     * onNewIntent. Every service intent and notification cancel uses its id.
     */
    public Alarm mAlarm;
    /**
     * Parsed from a string preference: 1 means the volume, camera and focus keys snooze, 2 means
     * they close the window, and any other value (default 0) makes them do nothing.
     */
    public int volumeButtonSetting;
    public final SimpleDateFormat mTimeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

    // Receives the alarm killed broadcast from the AlarmKlaxonService
    public final BroadcastReceiver alarmKilledReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts for a different alarm id are ignored, so one alarm's kill cannot close
            // another alarm's window. Passing true skips cancelling the notification.
            final Alarm alarm = intent.getParcelableExtra("de.innomos.alarmclock.intent.extra.alarm");
            if (alarm == null || mAlarm.id != alarm.id) {
                return;
            }

            finishAlert(true);
        }
    };

    /**
     * In initLayout the plain Dialog and FullScreen types get the same layout; only the _Snooze
     * variants, OK and APOLOGIZE change which buttons and texts are shown.
     */
    public static final String ALARM_ALERT_TYPE_DIALOG = "ALARM_ALERT_TYPE_Dialog";
    public static final String ALARM_ALERT_TYPE_DIALOG_SNOOZE = "ALARM_ALERT_TYPE_Dialog_Snooze";

    public static final String ALARM_ALERT_TYPE_FULL_SCREEN = "ALARM_ALERT_TYPE_FullScreen";
    public static final String ALARM_ALERT_TYPE_FULL_SCREEN_SNOOZE = "ALARM_ALERT_TYPE_FullScreen_Snooze";

    public static final String ALARM_ALERT_TYPE_OK = "ALARM_ALERT_TYPE_ok";
    public static final String ALARM_ALERT_TYPE_APOLOGIZE = "ALARM_ALERT_TYPE_apologize";

    public static final String PARAM_TYPE = "param_type";
    public Window window;

    public static String getTag() {
        return TAG;
    }

    private void onSnoozeClick(View v) {
        sendSnooze();
        finishAlert(false);
    }

    /**
     * The dismiss button reads OK only after configureOkLayout. In that mode just the klaxon is
     * dismissed; in every other mode the radio is dismissed too.
     */
    private void onDismissClick(Button button, View v) {
        if (!button.getText().toString().equals(getResources().getString(R.string.ok))) {
            sendDismissRadio();
        }

        sendDismissKlaxon();

        finishAlert(false);
    }

    /**
     * Opens the radio tab for this alarm and stops the ringtone through the service before closing
     * the alert.
     */
    private void onOpenRadioClick(View v) {
        AlarmReceiver.openMainTabActivity(this, mAlarm, getString(R.string.tab_radio));

        sendDismissKlaxon();

        finishAlert(false);
    }

    // Ignore the back key so the alert cannot be closed with it.
    @Override
    public void onBackPressed() {
    }

    public static Intent prepareIntent(Context context, Alarm alarm, String alertType) {
        Intent intent = new Intent(context, AlarmAlertFullScreen.class);
        intent.putExtra(PARAM_TYPE, alertType);
        intent.putExtra("de.innomos.alarmclock.intent.extra.alarm", alarm);

        return intent;
    }

    /**
     * No PARAM_TYPE is set here, so initLayout matches none of the types and shows the plain
     * snooze/dismiss layout.
     */
    public static Intent prepareIntentScreenOff(Context context, Alarm alarm) {
        Intent intent = new Intent(context, AlarmAlertFullScreen.class);
        intent.putExtra("de.innomos.alarmclock.intent.extra.alarm", alarm);
        intent.putExtra(SCREEN_OFF, true);

        return intent;
    }

    /**
     * These keys are consumed on both down and up, so they never change the volume while the alert
     * is shown. The action runs only on up, so one press triggers it once. Snoozing here leaves
     * the window open. Closing here sends no intent to the service.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        final boolean up = event.getAction() == KeyEvent.ACTION_UP;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_FOCUS:
                switch (volumeButtonSetting) {
                    case 1: { // 1 = snooze
                        if (up) sendSnooze();
                    }
                    break;
                    case 2: { // 2 = dismiss
                        if (up) finishAlert(false);
                    }
                    break;
                }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * killed is true when the service already ended the alarm. Otherwise the notification posted
     * under the alarm id is cancelled before the activity finishes.
     */
    public final void finishAlert(boolean killed) {
        // Dismiss the notification that brought us here.
        if (! killed) {
            NotificationManager notificationManager = (NotificationManager)
                    getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancel(mAlarm.id);
        }

        finish();
    }

    /**
     * this is called when a second alarm is triggered while a
     * previous alert window is still active.
     */
    @Override
    public void onNewIntent(Intent intent) {
        // getIntent() is not replaced here, so onResume still reads PARAM_TYPE from the first
        // launch intent while using the new mAlarm.
        super.onNewIntent(intent);

        mAlarm = intent.getParcelableExtra("de.innomos.alarmclock.intent.extra.alarm");
        showAlarmTitle(mAlarm);
    }

    /**
     * mAlarm must be set before initLayout runs. requestWindowFeature has to come before
     * setContentView inside initLayout, or the framework throws. From API 27 the activity's own
     * lock-screen methods are used; older versions use window flags. A non-numeric preference
     * value makes parseInt throw.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        mAlarm = getIntent().getParcelableExtra("de.innomos.alarmclock.intent.extra.alarm");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        volumeButtonSetting = Integer.parseInt(prefs.getString("volume_button_setting", "0"));

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            ((KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE)).requestDismissKeyguard(this, null);
        } else {
            window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }

        // Registered as not exported, so only broadcasts from inside the app or the system reach
        // it. It is unregistered in onDestroy.
        ContextCompat.registerReceiver(this, alarmKilledReceiver, new IntentFilter("de.innomos.alarmclock.alarm_killed"), ContextCompat.RECEIVER_NOT_EXPORTED);

        String param_type = getIntent().getStringExtra(PARAM_TYPE);

        initLayout(this, mAlarm, param_type);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(alarmKilledReceiver);
    }

    /**
     * Inflates a new layout on every call, so views, visibility changes and click listeners from
     * earlier calls are discarded. The alarm passed in must not be null, because its label and
     * alert URI are read.
     */
    @SuppressLint("InflateParams")
    public final void initLayout(final Context context, final Alarm alarm, String param_type) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.dialog_alarm, null);
        setContentView(layout);

        View alarmView = findViewById(R.id.alarm_view_root);
        Button snooze = alarmView.findViewById(R.id.snooze);
        Button dismiss = alarmView.findViewById(R.id.dismiss);
        Button openRadio = alarmView.findViewById(R.id.open_radio);
        TextView clockWakeUpTime = findViewById(R.id.clock_wake_up_time);

        // Apologize mode adds an explanation text after the existing children of the alarm view,
        // then switches to the OK-only layout.
        if (ALARM_ALERT_TYPE_APOLOGIZE.equals(param_type)) {
            TextView reason = new TextView(context);
            reason.setText(R.string.alarm_ringtone_reason);
            reason.setTextColor(getResources().getColor(R.color.white));
            reason.setPadding(5, 5, 5, 5);
            ((ViewGroup) alarmView).addView(reason);

            configureOkLayout(alarmView);

            showAlarmTitle(alarm);
        } else if (ALARM_ALERT_TYPE_OK.equals(param_type)) {
            configureOkLayout(alarmView);

            showAlarmTitle(alarm);
        } else {
            showAlarmTitle(alarm);

            // Only the snooze types check the alert URI. If its text contains "snow" or "ice", the
            // snooze button and hint are hidden and dismiss gets its own label; otherwise both are
            // made visible.
            if (ALARM_ALERT_TYPE_FULL_SCREEN_SNOOZE.equals(param_type) || ALARM_ALERT_TYPE_DIALOG_SNOOZE.equals(param_type)) {
                if (alarm.alert.toString().contains("snow") || alarm.alert.toString().contains("ice")) {
                    dismiss.setText(R.string.close_snow_alarm);
                    snooze.setVisibility(View.GONE);
                    alarmView.findViewById(R.id.snooze_hint).setVisibility(View.GONE);

                } else {
                    snooze.setVisibility(View.VISIBLE);
                    alarmView.findViewById(R.id.snooze_hint).setVisibility(View.VISIBLE);
                }
            }
        }

        // Shows the time the layout was built, not the alarm time. For example, a rebuild at 7:05
        // shows "07:05".
        Date now = new Date();
        clockWakeUpTime.setText(mTimeFormat.format(now));

        snooze.requestFocus();

        // The dismiss button is passed along so its current text can decide which dismiss actions
        // are sent.
        snooze.setOnClickListener((view) -> onSnoozeClick(view));
        dismiss.setOnClickListener((view) -> onDismissClick(dismiss, view));
        openRadio.setOnClickListener((view) -> onOpenRadioClick(view));
    }

    public final void showAlarmTitle(final Alarm alarm) {
        String label = alarm.getLabelOrDefault(this);
        TextView title = findViewById(R.id.alertTitle);

        title.setText(label);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Unlike onCreate, these flags are added on every SDK version. Rebuilding the layout here
        // refreshes the shown time each time the window resumes.
        window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        initLayout(this, mAlarm, getIntent().getStringExtra(PARAM_TYPE));
    }

    /**
     * Hides snooze, its hint, the radio button and a spacer, and relabels dismiss to OK.
     * onDismissClick compares against that label.
     */
    public final void configureOkLayout(View alarmView) {
        alarmView.findViewById(R.id.snooze_hint).setVisibility(View.GONE);
        alarmView.findViewById(R.id.snooze).setVisibility(View.GONE);
        alarmView.findViewById(R.id.open_radio).setVisibility(View.GONE);
        alarmView.findViewById(R.id.spacer_view_2).setVisibility(View.GONE);

        Button dismiss = alarmView.findViewById(R.id.dismiss);
        dismiss.setText(R.string.ok);
    }

    /**
     * Each send method wraps mAlarm and one action in a service intent. The service is started in
     * the foreground because its onCreate calls startForeground.
     */
    public void sendDismissKlaxon() {
        final Intent dismissKlaxon = AlarmKlaxonService.createActionIntent(this, mAlarm, AlarmKlaxonService.ACTION_DISMISS_ALARM);
        ContextCompat.startForegroundService(this, dismissKlaxon);
    }

    public void sendDismissRadio() {
        final Intent dismissRadio = AlarmKlaxonService.createActionIntent(this, mAlarm, AlarmKlaxonService.ACTION_DISMISS_RADIO);
        ContextCompat.startForegroundService(this, dismissRadio);
    }

    public void sendSnooze() {
        final Intent snooze = AlarmKlaxonService.createActionIntent(this, mAlarm, AlarmKlaxonService.ACTION_SNOOZE);
        ContextCompat.startForegroundService(this, snooze);
    }
}
