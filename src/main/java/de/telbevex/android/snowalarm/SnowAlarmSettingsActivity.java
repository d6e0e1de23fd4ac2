/*
 * Lets the user turn a snow alarm and an ice alarm on or off and pick four offset times for an
 * Alarm received as an intent extra, then hands the edited Alarm back as the activity result.
 * onCreate must run initViews before populateFromAlarm, because the second fills the views and
 * offset Calendars that the first creates. Each offset button opens a CustomTimePicker tagged with
 * a PARAM_ constant, and the picker's OK callback writes the chosen hour and minute into the
 * matching Calendar. Saving turns each Calendar into minutes of the day. Switching an alarm on
 * without location access starts a chain: a foreground request, then a background request or an
 * explanatory dialog, and finally a dialog that leads to the app's system settings page.
 */
package de.telbevex.android.snowalarm;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import de.telbevex.android.R;
import de.telbevex.android.alarmclock.Alarm;
import de.telbevex.android.alarmclock.CustomTimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class SnowAlarmSettingsActivity extends FragmentActivity implements View.OnClickListener, CustomTimePicker.OnButtonClickListener {

    /**
     * Passed to CustomTimePicker.newInstance so the picker can tell which of the four offsets it
     * is editing.
     */
    public static final int PARAM_BIG_SNOW_ALARM = 1;
    public static final int PARAM_SMALL_SNOW_ALARM = 2;
    public static final int PARAM_BIG_ICE_ALARM = 3;
    public static final int PARAM_SMALL_ICE_ALARM = 4;

    public ToggleButton snowAlarmSwitch;
    public ToggleButton iceAlarmSwitch;
    /**
     * Shows offsets as 24-hour "HH:mm", so 95 minutes reads "01:35".
     */
    public SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    public Button bigSnowOffsetButton;
    public Button smallSnowOffsetButton;
    public Button bigIceOffsetButton;
    public Button smallIceOffsetButton;

    /**
     * Only the hour and minute fields matter here. The date part is ignored when saving.
     */
    public Calendar bigSnowOffset;
    public Calendar smallSnowOffset;
    public Calendar bigIceOffset;
    public Calendar smallIceOffset;

    public TextView notaBeneText;
    public TextView notaBeneAddressText;
    public Alarm alarm;
    /**
     * Distinct request codes let onRequestPermissionsResult tell the foreground request from the
     * background one.
     */
    public final int foregroundPermissionRequestCode = 32123;
    public final int backgroundPermissionRequestCode = 54345;

    /**
     * Runs only when a switch turns on. If any location permission is missing, the foreground
     * request starts and the switch is turned off again after 300 ms. That turn-off re-enters here
     * with false and does nothing, so the user must toggle again once access is granted.
     */
    private void onAlarmToggleChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            boolean foregroundPermissionsGranted = isForegroundLocationPermissionsGranted();
            boolean backgroundPermissionsGranted = isBackgroundLocationPermissionsGranted();
            if (!foregroundPermissionsGranted || !backgroundPermissionsGranted) {
                requestForegroundLocationPermissions();
                buttonView.postDelayed(() -> buttonView.setChecked(false), 300);
            }
        }
    }

    private void onBackgroundPermissionDialogOk(DialogInterface dialog, int which) {
        requestBackgroundLocationPermissions();
    }

    private void onGoToSettingsClick(DialogInterface dialog, int which) {
        openAppSettings();
    }

    /**
     * On Android 11 and later, appends the system's bold label for the background-location option,
     * which Html.fromHtml renders in the dialogs. Older versions get an empty string.
     */
    public final CharSequence backgroundPermissionLabel() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? "<b>(" + getPackageManager().getBackgroundPermissionOptionLabel() + ")"
                + "</b>"
                : "";
    }

    /**
     * Drops the date and keeps only the clock time, so 01:30 gives 30 + 1 * 60 = 90, always within
     * 0..1439.
     */
    public final int minutesOfDay(Calendar calendar) {
        return calendar.get(Calendar.MINUTE) + (calendar.get(Calendar.HOUR_OF_DAY) * 60);
    }

    public boolean isBackgroundLocationPermissionsGranted() {
        // Background location became a separate permission in Android 10, so earlier versions
        // count it as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return ContextCompat.checkSelfPermission(this,
                    ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    public boolean isForegroundLocationPermissionsGranted() {
        // Both fine and coarse must be granted. Either one missing returns false.
        return ContextCompat.checkSelfPermission(this,
                ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this,
                        ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    // 1 = ice alarm only, 2 = snow alarm only, 3 = both
    public final int getSnowAlarmType() {
        if (snowAlarmSwitch.isChecked() && iceAlarmSwitch.isChecked()) {
            return 3;
        } else if (iceAlarmSwitch.isChecked()) {
            return 1;
        } else if (snowAlarmSwitch.isChecked()) {
            return 2;
        }
        // Neither switch on yields 0, which applyAlarmType ignores on the next load.
        return 0;
    }

    public final void openAppSettings() {
        Intent i = new Intent();
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // NO_HISTORY keeps the settings screen off the back stack once the user leaves it.
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        i.setData(Uri.fromParts("package", getPackageName(), null));
        startActivityForResult(i, 1052);
    }

    public final void initViews() {
        snowAlarmSwitch = findViewById(R.id.snow_alarm_enable);
        iceAlarmSwitch = findViewById(R.id.ice_alarm_enable);
        // One listener serves both switches because the permission check does not depend on which
        // alarm was turned on.
        CompoundButton.OnCheckedChangeListener listener = this::onAlarmToggleChanged;
        snowAlarmSwitch.setOnCheckedChangeListener(listener);
        iceAlarmSwitch.setOnCheckedChangeListener(listener);
        bigSnowOffsetButton = findViewById(R.id.big_snow_alarm_offset);
        smallSnowOffsetButton = findViewById(R.id.small_snow_alarm_offset);
        bigIceOffsetButton = findViewById(R.id.big_ice_alarm_offset);
        smallIceOffsetButton = findViewById(R.id.small_ice_alarm_offset);
        notaBeneText = findViewById(R.id.snow_alarm_nota_bene);
        notaBeneAddressText = findViewById(R.id.snow_alarm_nota_bene_address);
        notaBeneAddressText.setOnClickListener(this);
        bigSnowOffsetButton.setOnClickListener(this);
        smallSnowOffsetButton.setOnClickListener(this);
        bigIceOffsetButton.setOnClickListener(this);
        smallIceOffsetButton.setOnClickListener(this);
        bigSnowOffset = Calendar.getInstance();
        smallSnowOffset = Calendar.getInstance();
        bigIceOffset = Calendar.getInstance();
        smallIceOffset = Calendar.getInstance();
    }

    @Override
    public void onClick(View v) {
        // The container and layout ids only forward the click to their switch or button, so a
        // larger row area acts like the control itself.
        if (v.getId() == R.id.snow_alarm_container) {
            snowAlarmSwitch.performClick();
        } else if (v.getId() == R.id.ice_alarm_container) {
            iceAlarmSwitch.performClick();
        } else if (v.getId() == R.id.big_snow_alarm_offset_layout) {
            bigSnowOffsetButton.performClick();
        } else if (v.getId() == R.id.small_snow_alarm_offset_layout) {
            smallSnowOffsetButton.performClick();
        } else if (v.getId() == R.id.big_ice_alarm_offset_layout) {
            bigIceOffsetButton.performClick();
        } else if (v.getId() == R.id.small_ice_alarm_offset_layout) {
            smallIceOffsetButton.performClick();
        } else if (v == smallSnowOffsetButton) {
            FragmentManager fm = getSupportFragmentManager();
            CustomTimePicker timePicker = CustomTimePicker.newInstance(smallSnowOffset.get(Calendar.HOUR_OF_DAY), smallSnowOffset.get(Calendar.MINUTE), PARAM_SMALL_SNOW_ALARM);
            timePicker.show(fm, "customTimePicker");
        } else if (v == bigSnowOffsetButton) {
            FragmentManager fm = getSupportFragmentManager();
            CustomTimePicker timePicker = CustomTimePicker.newInstance(bigSnowOffset.get(Calendar.HOUR_OF_DAY), bigSnowOffset.get(Calendar.MINUTE), PARAM_BIG_SNOW_ALARM);
            timePicker.show(fm, "customTimePicker");
        } else if (v == smallIceOffsetButton) {
            FragmentManager fm = getSupportFragmentManager();
            CustomTimePicker timePicker = CustomTimePicker.newInstance(smallIceOffset.get(Calendar.HOUR_OF_DAY), smallIceOffset.get(Calendar.MINUTE), PARAM_SMALL_ICE_ALARM);
            timePicker.show(fm, "customTimePicker");
        } else if (v == bigIceOffsetButton) {
            FragmentManager fm = getSupportFragmentManager();
            CustomTimePicker timePicker = CustomTimePicker.newInstance(bigIceOffset.get(Calendar.HOUR_OF_DAY), bigIceOffset.get(Calendar.MINUTE), PARAM_BIG_ICE_ALARM);
            timePicker.show(fm, "customTimePicker");
        } else if (v.getId() == R.id.snow_alarm_settings_save) {
            // Reusing the launching intent returns the caller's other extras unchanged, with the
            // alarm extra replaced under the same key that populateFromAlarm reads.
            Intent resultData = getIntent();
            alarm.snowAlarmType = getSnowAlarmType();
            alarm.bigSnowAlarmOffset = minutesOfDay(bigSnowOffset);
            alarm.smallSnowAlarmOffset = minutesOfDay(smallSnowOffset);
            alarm.bigIceAlarmOffset = minutesOfDay(bigIceOffset);
            alarm.smallIceAlarmOffset = minutesOfDay(smallIceOffset);
            resultData.putExtra("de.innomos.alarmclock.intent.extra.alarm", alarm);
            setResult(Activity.RESULT_OK, resultData);
            finish();
            overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
        } else if (v == notaBeneAddressText) {
            sendEmail(getString(R.string.alarm_feedback_address));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_snow_alarm);
        initViews();
        populateFromAlarm();
    }

    /**
     * Storing the values in the Calendar is what save later reads through minutesOfDay. The button
     * text only mirrors it.
     */
    @Override
    public void onOKBigIceOffsetClick(int hour, int mins) {
        bigIceOffset.set(Calendar.HOUR_OF_DAY, hour);
        bigIceOffset.set(Calendar.MINUTE, mins);
        bigIceOffsetButton.setText(timeFormat.format(bigIceOffset.getTime()));
    }

    @Override
    public void onOKBigSnowOffsetClick(int hour, int mins) {
        bigSnowOffset.set(Calendar.HOUR_OF_DAY, hour);
        bigSnowOffset.set(Calendar.MINUTE, mins);
        bigSnowOffsetButton.setText(timeFormat.format(bigSnowOffset.getTime()));
    }

    @Override
    public void onOKSmallIceOffsetClick(int hour, int mins) {
        smallIceOffset.set(Calendar.HOUR_OF_DAY, hour);
        smallIceOffset.set(Calendar.MINUTE, mins);
        smallIceOffsetButton.setText(timeFormat.format(smallIceOffset.getTime()));
    }

    @Override
    public void onOKSmallSnowOffsetClick(int hour, int mins) {
        smallSnowOffset.set(Calendar.HOUR_OF_DAY, hour);
        smallSnowOffset.set(Calendar.MINUTE, mins);
        smallSnowOffsetButton.setText(timeFormat.format(smallSnowOffset.getTime()));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == foregroundPermissionRequestCode) {
            // Only the first result, fine location, is checked. If it is granted, the chain moves
            // on to background location. Denial or an empty result, as when the request is
            // interrupted, goes to the settings dialog.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestBackgroundLocationIfNeeded();
            } else {
                showLocationSettingsDialog();
            }
        } else if (requestCode == backgroundPermissionRequestCode) {
            // The background result is re-read from the permission state rather than from
            // grantResults. A refusal is sent to the settings dialog.
            if (!isBackgroundLocationPermissionsGranted()) {
                showLocationSettingsDialog();
            }
        } else {
            // Unknown codes go to the superclass, so fragments that request permissions still get
            // their results.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void requestBackgroundLocationPermissions() {
        ActivityCompat.requestPermissions(this,
                new String[]{
                        ACCESS_BACKGROUND_LOCATION,
                },
                backgroundPermissionRequestCode);
    }

    public void requestForegroundLocationPermissions() {
        ActivityCompat.requestPermissions(this,
                new String[]{
                        ACCESS_FINE_LOCATION,
                        ACCESS_COARSE_LOCATION
                },
                foregroundPermissionRequestCode);
    }

    public void sendEmail(String emailId) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        // EXTRA_EMAIL expects an array of recipients, hence the one-element array.
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailId});
        startActivity(Intent.createChooser(emailIntent, "Send mail..."));
    }

    public boolean shouldShowRequestPermissionRationaleForBackgroundLocationPermissions() {
        return ActivityCompat.shouldShowRequestPermissionRationale(this,
                ACCESS_BACKGROUND_LOCATION);
    }

    public final void populateFromAlarm() {
        // The rest of this method reads fields of alarm, so the launching intent must carry this
        // extra.
        alarm = getIntent().getParcelableExtra("de.innomos.alarmclock.intent.extra.alarm");
        String radius = getString(R.string.alarm_radius);
        notaBeneText.setText(getResources().getString(R.string.snow_alarm_nota_bene, radius));
        String email = getString(R.string.alarm_feedback_address);
        notaBeneAddressText.setText(getResources().getString(R.string.snow_alarm_nota_bene_address, email));
        // setChecked(true) fires onAlarmToggleChanged. Loading a saved alarm without location
        // access therefore starts the permission request and switches the alarm back off.
        applyAlarmType(alarm.snowAlarmType);
        // Large offsets default to 20 minutes and small ones to 10 when nothing is stored.
        updateOffsetButton(alarm.smallSnowAlarmOffset, false, smallSnowOffset, smallSnowOffsetButton);
        updateOffsetButton(alarm.bigSnowAlarmOffset, true, bigSnowOffset, bigSnowOffsetButton);
        updateOffsetButton(alarm.smallIceAlarmOffset, false, smallIceOffset, smallIceOffsetButton);
        updateOffsetButton(alarm.bigIceAlarmOffset, true, bigIceOffset, bigIceOffsetButton);
    }

    public final void requestBackgroundLocationIfNeeded() {
        if (!isBackgroundLocationPermissionsGranted()) {
            // When the system asks for a rationale, the request is sent only after the user taps
            // OK in a dialog they cannot dismiss by tapping outside. Cancel leaves the permission
            // ungranted.
            if (shouldShowRequestPermissionRationaleForBackgroundLocationPermissions()) {
                String message = getString(R.string.app_needs_location_all_the_time_for_snow_alarm)
                        + backgroundPermissionLabel();
                new AlertDialog.Builder(this)
                        .setMessage(Html.fromHtml(message))
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, (dialog, which) -> onBackgroundPermissionDialogOk(dialog, which))
                        .setNegativeButton(R.string.cancel, null)
                        .show();
            } else {
                requestBackgroundLocationPermissions();
            }
        }
    }

    public final void updateOffsetButton(int offset, boolean isLarge, Calendar target, Button offsetButton) {
        int defaultOffsetMinutes;
        // The fallback is 00:20 for a large offset or 00:10 for a small one.
        defaultOffsetMinutes = isLarge ? 20 : 10;
        Calendar calendar = target;
        // Any offset of zero or below counts as unset. A saved 00:00 therefore shows as the
        // default, not as midnight.
        if (offset > 0) {
            // The value splits into hour and minute, so 95 becomes 1 hour and 95 - 60 = 35
            // minutes.
            calendar.set(Calendar.HOUR_OF_DAY, offset / 60);
            calendar.set(Calendar.MINUTE, offset - ((offset / 60) * 60));
        } else {
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, defaultOffsetMinutes);
        }
        // DateFormat.format accepts a Number as epoch milliseconds, so the long from
        // getTimeInMillis formats like a Date.
        offsetButton.setText(timeFormat.format(calendar.getTimeInMillis()));
    }

    public final void applyAlarmType(int alarmType) {
        // This only turns switches on. For 0 or any other value, both keep their layout state.
        switch (alarmType) {
            case 1:
                iceAlarmSwitch.setChecked(true);
                break;
            case 2:
                snowAlarmSwitch.setChecked(true);
                break;
            case 3:
                snowAlarmSwitch.setChecked(true);
                iceAlarmSwitch.setChecked(true);
                break;
        }
    }

    /**
     * This is the last step when a request is refused. The dialog's positive button opens the
     * app's system settings page, where location can be set to allowed all the time.
     */
    public final void showLocationSettingsDialog() {
        String msg = getString(R.string.go_to_settings_to_allow_location_all_the_time_for_snow_alarm)
                + backgroundPermissionLabel();
        new AlertDialog.Builder(this)
                .setMessage(Html.fromHtml(msg))
                .setCancelable(false)
                .setPositiveButton(R.string.go_to_settings, (dialog, which) -> onGoToSettingsClick(dialog, which))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
