/*
 * Edits one stored alarm in an activity screen. onCreate reads an alarm id from the launching
 * intent, loads the alarm through Alarms and finishes at once if none is found; otherwise
 * bindAlarm copies it into the pickers, toggles and text rows. Taps on the ringtone, repeat, label
 * and snow-alarm rows open other screens for a result, and onActivityResult writes their replies
 * back into the alarm field. The hour, minutes and alarmEnabled fields hold the edited state:
 * picker and toggle listeners update them, and the news toggle keeps the time inside a fixed
 * window. saveAlarm reads the pickers, works out an earlier snow-alarm time, stores everything
 * through Alarms.setAlarm and returns a summary in the result intent.
 */
package de.telbevex.android.alarmclock;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import de.telbevex.android.R;
import de.telbevex.android.snowalarm.SnowAlarmSettingsActivity;
import de.telbevex.android.ui.activity.AMSActivity;
import de.telbevex.android.utils.Utils;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;

import android.widget.NumberPicker;

public class SetAlarm extends AMSActivity implements View.OnClickListener
{
    /**
     * Extra keys under which the repeat and ringtone screens return their choices to
     * onActivityResult.
     */
    public static     String PARAM_ALARM_REPEAT      = "alarm_repeat";
    public static     String PARAM_ALARM_RING        = "alarm_ring";
    public static     String PARAM_ALARM_NAME        = "alarm_name";
    /**
     * Request codes passed to startActivityForResult in onClick and matched again in
     * onActivityResult; each must stay distinct, or a reply would be handled by the wrong branch.
     */
    public static     int    REQUEST_REPEAT          = 1;
    public static     int    REQUEST_RING            = 2;
    public static     int    REQUEST_NAME            = 3;
    public static     int    REQUEST_SNOW_ALARM      = 4;

    // Set to true if we want to show the Default Alarm in the ringtone picker.
    public boolean showDefaultRingtone = false;
    /**
     * Passed by onPrepareRingtonePickerIntent as whether the system ringtone picker offers a
     * silent entry.
     */
    public boolean showSilentRingtone = true;

    /**
     * Picker type, also used to look up the system default URI when showDefaultRingtone is true.
     */
    public int ringtoneType = RingtoneManager.TYPE_ALARM;

    /**
     * Read from the launching intent, with -1 when the extra is missing; saveAlarm saves under
     * this id and the delete menu item deletes by it.
     */
    public int alarmId;
    /**
     * Working time of day; clampPickerValues may rewrite it, and saveAlarm reads it again from the
     * pickers before saving.
     */
    public int hour;
    public int minutes;
    public boolean alarmEnabled; // this is the state in the ui, not nec. that in the db

    public NumberPicker hourPicker;
    public NumberPicker minutePicker;
    public TextView ringtoneText;
    public TextView repeatText;
    public TextView labelText;
    public TextView snowAlarmTitle;
    public TextView snowAlarmState;
    public ToggleButton radioStreamToggle;
    public ToggleButton newsAlarmToggle;
    public ToggleButton activeToggle;
    public ProgressBar progressBar;
    public View progressOverlay;
    
    /**
     * The alarm being edited; the label and snow-alarm results replace this whole object with the
     * returned parcel.
     */
    public Alarm alarm;
    public String alertUriString;
    /**
     * Parallel arrays filled by findRingtone: asset file names under "ringtones", and at the same
     * index their names without folder or extension.
     */
    public String[] ringtoneFileNames;
    public String[] ringtoneTitles;
    public MenuItem deleteMenuItem;
    /**
     * bindAlarm makes this the same object as alarm.daysOfWeek; noDays stays empty and is only
     * used to clear it.
     */
    public Alarm.DaysOfWeek repeatDays = new Alarm.DaysOfWeek(0);
    public Alarm.DaysOfWeek noDays = new Alarm.DaysOfWeek(0);
    public String newsUrl;
    
    /** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_alarm_edit);

        ringtoneText = findViewById(R.id.alarm);
        activeToggle = findViewById(R.id.active);
        repeatText   = findViewById(R.id.repeat_list);
        labelText    = findViewById(R.id.alarm_label);
        snowAlarmTitle = findViewById(R.id.snow_alarm_title);
        snowAlarmState = findViewById(R.id.snow_alarm_state);
        // The title string resource is parsed as HTML, so markup in it is rendered.
        snowAlarmTitle.setText(Html.fromHtml(getString(R.string.ice_snow_alarm)));
        radioStreamToggle = findViewById(R.id.use_radio_stream);
        newsAlarmToggle = findViewById(R.id.use_news_as_alarm_toggle);
        progressBar = findViewById(R.id.progress);
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.red), PorterDuff.Mode.SRC_IN);
        progressOverlay = findViewById(R.id.progress_overlay);
        // Spinner and overlay stay hidden until the save runnable in onClick shows them.
        progressBar.setVisibility(View.GONE);
        progressOverlay.setVisibility(View.GONE);

        // Attached before bindAlarm, so bindAlarm's initial setChecked calls already apply the
        // exclusivity rule: with both streams stored, radio is checked first and then unchecked
        // when news is checked.
        radioStreamToggle.setOnCheckedChangeListener((buttonView, isChecked) -> onRadioStreamChecked(buttonView, isChecked));
        newsAlarmToggle.setOnCheckedChangeListener((buttonView, isChecked) -> onNewsAlarmChecked(buttonView, isChecked));

	    newsUrl = getString(R.string.news_as_alarm_url);
	    
	    // The news row is hidden when the news URL resource is empty; bindAlarm uses the same test
	    // to pick defaults.
	    findViewById(R.id.use_news_as_alarm_layout).setVisibility(!TextUtils.isEmpty(newsUrl) ? View.VISIBLE : View.GONE);

        final Intent intent = getIntent(); 

        alarmId = intent.getIntExtra("de.innomos.alarmclock.alarm_id", -1);

        final Alarm loadedAlarm = Alarms.getAlarm(this, getContentResolver(), alarmId);

        // Returning here keeps bindAlarm and the listeners below from running against a null
        // alarm.
        if (loadedAlarm == null) 
        {
            // No such alarm, finish this activity.
            finish();
            return;
        }

        alarm = loadedAlarm;
        bindAlarm(intent.getBooleanExtra("de.innomos.alarmclock.is_new", false));
        // Attached only after bindAlarm, so the initial toggle state comes straight from
        // alarm.enabled rather than through onActiveChanged.
        activeToggle.setOnCheckedChangeListener((buttonView, state) -> onActiveChanged(buttonView, state));
    }
	
    public static void popAlarmSetToast(Context context, int hour, int minutes, Alarm.DaysOfWeek daysOfWeek)
    {
        // Computes the next firing time for the given time and days via Alarms.calculateAlarm and
        // passes its milliseconds on.
        showAlarmSetMessage(context, Alarms.calculateAlarm(hour, minutes, daysOfWeek).getTimeInMillis());
    }

	/**
	 * Pads picker values below 10 with a leading zero: 7 shows as "07", while 12 stays "12".
	 */
	public class PickerFormatter implements NumberPicker.Formatter
	{
		public PickerFormatter() {
			
		}
		@Override
		public String format(int value) {
			return ((value < 10) ? "0" + value : value+"");
		}
		
	}
	
    /**
     * Any hour change switches the alarm on in the UI; clamping may then pull the time back into
     * the news window, and the toggle is updated last so it shows the final state.
     */
    private void onHourChanged(NumberPicker picker, int oldVal, int newVal) 
    {
    	hour = newVal;
    	alarmEnabled = true;

    	clampPickerValues();
        
        activeToggle.setChecked(alarmEnabled);
    }

    private void onMinuteChanged(NumberPicker picker, int oldVal, int newVal) 
    {
        minutes = newVal;
        alarmEnabled = true;

        clampPickerValues();
        
        activeToggle.setChecked(alarmEnabled);
    }

    /**
     * Radio and news alarms exclude each other: checking radio unchecks news, while unchecking
     * radio changes nothing else.
     */
    private void onRadioStreamChecked(CompoundButton buttonView, boolean isChecked)
    {
    	if(newsAlarmToggle.isChecked() && isChecked)
    		newsAlarmToggle.setChecked(false);
    }

    private void onNewsAlarmChecked(CompoundButton buttonView, boolean isChecked)
    {
    	// Clamping first means turning news on pulls the time into 6:00–9:00 at once; when news is
    	// turned off, the clamp does nothing.
    	clampPickerValues();
    	if(radioStreamToggle.isChecked() && isChecked)
    		radioStreamToggle.setChecked(false);
    }

    /**
     * Only records the UI state; nothing is stored until saveAlarm.
     */
    private void onActiveChanged(CompoundButton buttonView, boolean isChecked)
    {
        alarmEnabled = isChecked;
    }
    
    public static void showAlarmSetMessage(final Context context, long timeInMillis) 
    {
    }

    /**
     * Save alarm details to DB and setup system alarm
     * 
     */
    public final void saveAlarm() 
    {
    	// The stream URL (high or low quality, per the setting) is stored for radio and news
    	// alarms alike.
    	final String radioStream = getString(mSettingsManager.isStreamHQ() ? R.string.stream_url_hq : R.string.stream_url_lq);
        final String alertString = alarm.alert.toString();

        // Focus is cleared before reading so that a number still being typed into a picker is
        // counted; the picker values, not the earlier fields, decide what is saved.
        hourPicker.clearFocus();
        minutePicker.clearFocus();
        hour = hourPicker.getValue();
        minutes = minutePicker.getValue();
        final Alarm.DaysOfWeek daysOfWeek = alarm.daysOfWeek;

        // Only hour and minute are set; the date, seconds and milliseconds stay those of the
        // current moment on all three calendars, so the comparison below is by time of day.
        final Calendar alarmTimeCal = Calendar.getInstance();
        alarmTimeCal.set(Calendar.HOUR_OF_DAY, hour);
        alarmTimeCal.set(Calendar.MINUTE, minutes);

        // the snow alarm is only used for alarms between 4:30 and 10:00
        final Calendar snowAlarmBegin = Calendar.getInstance();
        snowAlarmBegin.set(Calendar.HOUR_OF_DAY, 4);
        snowAlarmBegin.set(Calendar.MINUTE, 30);
        final Calendar snowAlarmEnd = Calendar.getInstance();
        snowAlarmEnd.set(Calendar.HOUR_OF_DAY, 10);
        snowAlarmEnd.set(Calendar.MINUTE, 0);

        // For example, 06:00 falls inside the window, while 11:00 falls outside, so the snow time
        // stays 0:00.
        final boolean useSnowAlarm = alarmTimeCal.after(snowAlarmBegin) && alarmTimeCal.before(snowAlarmEnd);

		int snowAlarmMinutes = 0;
		int snowAlarmHours = 0;

		// A type of 0 or less means no snow alarm; Utils.isRadioTest lets the time window be
		// skipped.
		if ( alarm.snowAlarmType > 0 && (useSnowAlarm || Utils.isRadioTest())) {
			int snowAlarmOffset = 0;
			// Offset in minutes by type: 2 uses the big snow offset, 3 the sum of the big snow and
			// big ice offsets, and any other positive type the big ice offset. For example, type 3
			// with offsets 30 and 45 gives 75.
			switch(alarm.snowAlarmType)
			{
			case 2:
				snowAlarmOffset = alarm.bigSnowAlarmOffset;
				break;
			case 3:
				snowAlarmOffset = alarm.bigSnowAlarmOffset + alarm.bigIceAlarmOffset;
				break;
			default:
				snowAlarmOffset = alarm.bigIceAlarmOffset;
				break;
			}
			
			// 75 minutes splits into 1 hour and 15 minutes.
			int snowAlarmOffsetHours = snowAlarmOffset/60;
			int snowAlarmOffsetMinutes = snowAlarmOffset - snowAlarmOffsetHours*60;
			
			alarmTimeCal.add(Calendar.HOUR_OF_DAY, -snowAlarmOffsetHours);
			// One extra minute is taken off: from 6:00 with offset 75 this gives 6:00 − 1 h − 16
			// min = 4:44. Calendar.add carries across midnight, so the fields read below stay
			// within 0–23 and 0–59.
			alarmTimeCal.add(Calendar.MINUTE, -snowAlarmOffsetMinutes-1);
			
			snowAlarmHours = alarmTimeCal.get(Calendar.HOUR_OF_DAY);
			snowAlarmMinutes = alarmTimeCal.get(Calendar.MINUTE);
		}

		// The news URL is passed only when the news toggle is on; the stream URL goes into both
		// stream arguments when either toggle is on; empty strings are used otherwise. The snow
		// settings are passed unchanged, together with the computed earlier time.
		final long timeInMillis = Alarms.setAlarm(
				SetAlarm.this,
				new Alarm(alarmId, alarmEnabled, hour, minutes, daysOfWeek, false, alarm.label, alertString,
						newsAlarmToggle.isChecked() ? newsUrl : "", radioStreamToggle.isChecked()
								|| newsAlarmToggle.isChecked() ? radioStream : "", radioStreamToggle
								.isChecked() || newsAlarmToggle.isChecked() ? radioStream : "", 5,
						alarm.snowAlarmType, alarm.smallSnowAlarmOffset, alarm.bigSnowAlarmOffset,
						alarm.smallIceAlarmOffset, alarm.bigIceAlarmOffset, snowAlarmHours, snowAlarmMinutes));

		// Reuses the launching intent, which still carries the alarm id, as the result.
		final Intent resultIntent = getIntent();
		resultIntent.putExtra("repeat", daysOfWeek.toString(SetAlarm.this, false));
		resultIntent.putExtra("enabled", alarmEnabled);
		// True only when the UI shows the alarm as off but the alarm field was enabled, e.g.
		// switching off an active alarm.
		resultIntent.putExtra("was_disabled", !alarmEnabled && alarm.enabled);

		// "changed" is added only for enabled alarms; a disabled save returns without it.
		if (alarmEnabled) {
			resultIntent.putExtra("changed", true);
			showAlarmSetMessage(SetAlarm.this, timeInMillis);
		}

		setResult(RESULT_OK, resultIntent);
    }
    
    /**
     * Ranges are 0–23 and 0–59, with values set before the listeners are attached.
     */
    public final void setupPickers(Alarm alarm)
    {
        hour = alarm.hour;
        minutes = alarm.minutes;
        
        hourPicker = findViewById(R.id.numberPicker_hour);
        hourPicker.setMaxValue(23);
        hourPicker.setMinValue(0);
        hourPicker.setValue(hour);
        hourPicker.setFocusable(true);
        hourPicker.setFocusableInTouchMode(true);
        hourPicker.setFormatter(new PickerFormatter());
        hourPicker.setOnValueChangedListener((picker, oldVal, newVal) -> onHourChanged(picker, oldVal, newVal));

        minutePicker = findViewById(R.id.numberPicker_min);
        minutePicker.setMaxValue(59);
        minutePicker.setMinValue(0);
        minutePicker.setValue(minutes);
        minutePicker.setFocusable(true);
        minutePicker.setFocusableInTouchMode(true);
        minutePicker.setFormatter(new PickerFormatter());
        minutePicker.setOnValueChangedListener((picker, oldVal, newVal) -> onMinuteChanged(picker, oldVal, newVal));
    }

    public final void setRingtoneName(final String name)
    {
    	ringtoneText.setText(name);
    	alarm.alert = Uri.parse("assets://ringtones/" + name + ".mp4");
    }
    
    public final void updateSnowAlarmState()
    {
        // Any positive type is shown as on in red; 0 or less as off in grey.
        if (alarm.snowAlarmType > 0)
        {
        	snowAlarmState.setText(R.string.on);
        	snowAlarmState.setTextColor(getResources().getColor(R.color.red));
        }
        else
        {
        	snowAlarmState.setText(R.string.off);
        	snowAlarmState.setTextColor(getResources().getColor(R.color.grey));
        }
    }

    /**
     * Not cancelable by back or outside touch; the single OK button closes it.
     */
    public final void showNoGpsDialog()
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage(R.string.no_gps_snow_alarm_msg)
    	       .setTitle(R.string.no_gps_snow_alarm_title)
    	       .setCancelable(false)
    	       .setNegativeButton(android.R.string.ok,
    	           new DialogInterface.OnClickListener() {
    	               @Override
    	               public void onClick(DialogInterface dialog, int id) {
    	                    dialog.cancel();
    	               }
    	       });
    	AlertDialog alert = builder.create();
    	alert.show();
    }

    // news alarms are limited to times between 6:00 and 9:00
    public final void clampPickerValues()
    {
        // Acts only when news is checked and the pickers exist; before setupPickers it does
        // nothing. For example, 9:15 becomes 9:00, 5:45 becomes 6:00, and 7:30 is kept. Exactly
        // 9:00 is allowed.
        if (newsAlarmToggle.isChecked() && hourPicker != null) 
        {
	    	if(hour > 9 || (hour == 9 && minutes > 0))
	    	{
	    		hour = 9;
	    		minutes = 0;
	    	}
	    	else if(hour < 6)
	    	{
	    		hour = 6;
	    		minutes = 0;
	    	}
	        
	        // Values are written back only when they differ from what the picker shows.
	        if(hourPicker.getValue() != hour)
	        	hourPicker.setValue(hour);
	        if(minutePicker.getValue() != minutes)
	        	minutePicker.setValue(minutes);
	       }
    	
    }
    
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Label and snow-alarm results replace the whole alarm; ringtone and repeat results change
        // single fields.
        if (requestCode == REQUEST_NAME && resultCode == RESULT_OK)
        {
            alarm = data.getExtras().getParcelable("de.innomos.alarmclock.intent.extra.alarm");
            // A null or empty label hides the label row.
            if (alarm.label == null || alarm.label.length() <= 0)
            {
                labelText.setVisibility(View.GONE);
            }
            else
            {
                labelText.setText(alarm.label);
                labelText.setVisibility(View.VISIBLE);
            }
        }
        else if (requestCode == REQUEST_RING && resultCode == RESULT_OK)
        {
            setRingtoneName(data.getExtras().getString(PARAM_ALARM_RING));
        }
        else if (requestCode == REQUEST_REPEAT && resultCode == RESULT_OK)
        {
            final List<Integer> days = data.getExtras().getIntegerArrayList(PARAM_ALARM_REPEAT);

            // The returned days replace the old set rather than adding to it: the set is cleared,
            // then each returned day is switched on.
            repeatDays.set(noDays);
            
            for (final Integer day : days)
            {
               repeatDays.set(day, true);
            }

            repeatText.setText(repeatDays.toString(SetAlarm.this, true));
            // Also copied into the alarm's own day set, since after the alarm has been replaced by
            // a returned parcel, repeatDays is no longer the same object.
            alarm.daysOfWeek.set(repeatDays);
        }
        else if (requestCode == REQUEST_SNOW_ALARM && resultCode == RESULT_OK)
        {
            alarm = data.getExtras().getParcelable("de.innomos.alarmclock.intent.extra.alarm");
            updateSnowAlarmState();
        }

    }
    
    @Override 
    public void onBackPressed() 
    {
        // Back cancels with the launching intent; the cancel button instead builds a new intent
        // holding only the id.
        setResult(RESULT_CANCELED, getIntent());
        finish();
        overridePendingTransition(R.anim.slide_down_in, R.anim.slide_down_out);
    }

	/**
	 * Returns the index in ringtoneFileNames of the stored ringtone, falling back to the
	 * default-ringtone resource, and -1 when the alert is null or nothing matches. Listing the
	 * assets can throw IOException.
	 */
	public final int findRingtone() throws IOException {
        // Step 1: build up indexes
		final Uri alert = alarm.alert;
        if(alert != null) {
            alertUriString = alert.toString();
            ringtoneFileNames = SetAlarm.this.getResources().getAssets().list("ringtones");
            String defaultRingtoneFileName = getString(R.string.alarm_clock_default_ringtone);
            // check what we saved last time
        	int selectedRingtoneIndex = -1;
        	int defaultRingtoneIndex = -1;
            this.ringtoneTitles = new String[this.ringtoneFileNames.length];
            for(int i = 0; i < this.ringtoneFileNames.length; i++) {
                if(this.ringtoneFileNames[i]==null)
                    continue;
                this.ringtoneTitles[i] = getFileBaseName(this.ringtoneFileNames[i]);
        		// The stored URI is matched by substring against each base name; a later match
        		// overwrites an earlier one, so the last matching file in the listing wins.
        		if(this.alertUriString.contains(ringtoneTitles[i])) {
        			selectedRingtoneIndex = i;
           		}
        		// and check the default as well. we may need it later
        		if(defaultRingtoneFileName.equalsIgnoreCase(ringtoneTitles[i])) {
        			defaultRingtoneIndex = i;
        		}
            }
            if(selectedRingtoneIndex == -1) {
            	// we need to set an index and URI as one was not found and/or set
            	if(defaultRingtoneIndex != -1) {
            		// use default
            		selectedRingtoneIndex = defaultRingtoneIndex;
            		// On the default path, the full file name including its extension is kept.
            		this.alertUriString = this.ringtoneFileNames[selectedRingtoneIndex];
            		this.alarm.alert = Uri.parse("assets://ringtones/" + this.alertUriString);
            	} else {
            		// use none
                	this.alertUriString = null;
                	this.alarm.alert = null;
            	}
            }
	        // setRingtoneName then shows the base name and rebuilds the alert from it.
	        setRingtoneName(getFileBaseName(this.alertUriString));
            return selectedRingtoneIndex;
        }
        return -1;
	}
	
	public final String getFileBaseName(String fileName) {
		if(fileName == null)
			return fileName;
		int i = fileName.lastIndexOf('/');
		if (i >= 0) {
			fileName = fileName.substring(i + 1);
		}
        i = fileName.lastIndexOf('.');
        if (i != -1) {
        	fileName = fileName.substring(0, i);
        }
		return fileName;
	}

    
    /**
     * Pickers are set up before the toggles so the news toggle's clamp can act on them. For a new
     * alarm, news is preselected when a news URL is configured, otherwise radio.
     */
    public final void bindAlarm(final boolean isNewAlarm)
    {
        alarmEnabled = alarm.enabled;
        repeatDays = alarm.daysOfWeek;
        setupPickers(alarm);

        final boolean newsPrefsAvailable = ! TextUtils.isEmpty(newsUrl);
		radioStreamToggle.setChecked((alarm.radioStream != null) || (isNewAlarm && ! newsPrefsAvailable));
        newsAlarmToggle.setChecked((alarm.newsStream != null) || (isNewAlarm && newsPrefsAvailable));
        activeToggle.setChecked(alarmEnabled);
        
        // A null alert gives a null name here.
        String  name    = alarm.alert == null ? null : alarm.alert.toString();
        setRingtoneName(getFileBaseName(name));
        repeatText.setText(alarm.daysOfWeek.toString(SetAlarm.this, true));
        if (alarm.label != null && alarm.label.length() > 0)
        {
        	labelText.setText(alarm.label);
     	   labelText.setVisibility(View.VISIBLE);
        }
        else
        {
        	labelText.setVisibility(View.GONE);
        }

        updateSnowAlarmState();
        // findRingtone may replace the name set above; an asset-listing failure is only printed,
        // leaving the earlier name.
        try {
			findRingtone();
		} catch (IOException e) {
			e.printStackTrace();
        }
     }

    /*
      * Display the default ringtone item.
      */
    public void onPrepareRingtonePickerIntent(final Intent ringtonePickerIntent) 
    {
         // The current choice comes from onRestoreRingtone, so a default placeholder is shown as
         // the real tone.
         ringtonePickerIntent.putExtra(
                 RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                 onRestoreRingtone());

         ringtonePickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, showDefaultRingtone);

         // A default URI is supplied only when the default entry is shown.
         if (showDefaultRingtone) 
         {
             ringtonePickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, RingtoneManager.getDefaultUri(ringtoneType));
         }

         ringtonePickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, showSilentRingtone);
         ringtonePickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, ringtoneType);
         ringtonePickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getTitle());
    }

    /*
     * Try to restore the ringtone object (especially if it's the default one)
     */
    public Uri onRestoreRingtone() 
    {
        final Uri uri;

        // The system default placeholder is resolved to the actual alarm tone; any other URI is
        // returned as is.
        if (RingtoneManager.isDefault(alarm.alert)) 
        {
            uri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM);
        } 
        else 
        {
            uri = alarm.alert;
        }

        return uri;
    }

    
    @Override
    public void onClick(android.view.View v)
    {
        final int id = v.getId();
        // Rows that open another screen pass the alarm as a parcel, and their replies return
        // through onActivityResult.
        if (id == R.id.alarm_container)
        {
            final Intent intent = new Intent(this, AlarmRingActivity.class);
            intent.putExtra("de.innomos.alarmclock.intent.extra.alarm", alarm);
            startActivityForResult(intent, REQUEST_RING);
            overridePendingTransition(R.anim.slide_out_to_left, R.anim.slide_in_from_right);
        }
        else if (id == R.id.active_container)
        {
            // Clicks on a row are forwarded to its toggle so the toggle's listener runs as if it
            // had been tapped.
            activeToggle.performClick();
        }
        else if (id == R.id.use_news_as_alarm_layout)
        {
            newsAlarmToggle.performClick();
        }
        else if (id == R.id.use_radio_stream)
        {
            radioStreamToggle.performClick();
        }
        else if (id == R.id.repeat_container)
        {
            final Intent intent = new Intent(this, AlarmRepeatActivity.class);
            intent.putExtra("de.innomos.alarmclock.intent.extra.alarm", alarm);
            startActivityForResult(intent, REQUEST_REPEAT);
            overridePendingTransition(R.anim.slide_out_to_left, R.anim.slide_in_from_right);
        }
        else if (id == R.id.label_container)
        {
            final Intent intent = new Intent(this, AlarmNameActivity.class);
            intent.putExtra("de.innomos.alarmclock.intent.extra.alarm", alarm);
            startActivityForResult(intent, REQUEST_NAME);
            overridePendingTransition(R.anim.slide_out_to_left, R.anim.slide_in_from_right);
        }
        else if (id == R.id.alarm_save)
        {
            // Posted to a Handler on the main thread, so the save runs after the current click
            // handling: the progress views are shown, the alarm is saved, then the screen closes.
            final Runnable saveAlarmRunnable = () -> {
				progressBar.setVisibility(View.VISIBLE);
				progressOverlay.setVisibility(View.VISIBLE);
				saveAlarm();
				finish();
				overridePendingTransition(R.anim.slide_down_in, R.anim.slide_down_out);
			};
			new Handler().post(saveAlarmRunnable);
        }
        else if (id == R.id.alarm_cancel)
        {
            final Intent resultIntent = new Intent();
            resultIntent.putExtra("de.innomos.alarmclock.alarm_id", alarm.id);
            setResult(RESULT_CANCELED, resultIntent);
            finish();
            overridePendingTransition(R.anim.slide_down_in, R.anim.slide_down_out);
        }
        else if (id == R.id.snow_alarm_container)
        {
            // Checks run in order: snow-alarm period first, then GPS; test mode skips both.
            if (!Utils.isSnowAlarmPeriod() && !Utils.isRadioTest())
            {
            	AlertDialog.Builder builder = new AlertDialog.Builder(this);
            	builder.setTitle(getString(R.string.snow_dialog_title));
            	builder.setMessage(getString(R.string.snow_dialog_message));
            	builder.setPositiveButton(android.R.string.ok, null);
            	builder.show();
            }
            else 
            {
                final LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
                if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !Utils.isRadioTest())
                {
                    showNoGpsDialog();
                }
                else
                {
                    final Intent intent = new Intent(this, SnowAlarmSettingsActivity.class);
                    intent.putExtra("de.innomos.alarmclock.intent.extra.alarm", alarm);
                    startActivityForResult(intent, REQUEST_SNOW_ALARM);
                    overridePendingTransition(R.anim.slide_out_to_left, R.anim.slide_in_from_right);
                }
            }
        }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item that onOptionsItemSelected deletes the alarm for.
		deleteMenuItem = menu.add(R.string.alarm_delete);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Compared by identity with the item made in onCreateOptionsMenu; deletes by alarmId and
		// closes without setting a result.
		if (item == deleteMenuItem) {
			Alarms.deleteAlarm(this, alarmId);
			this.finish();
			return true;
		}
		return false;
	}

}
