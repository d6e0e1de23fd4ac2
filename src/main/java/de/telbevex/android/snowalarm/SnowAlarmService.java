/*
 * Runs as a foreground service that takes an alarm from its start intent and decides how to
 * schedule the wake-up for it. It first fetches a temperature. At 5 degrees or less, or in radio
 * test mode, it fetches snow and ice reports, averages the nearby ones into snowAverage and
 * iceAverage, and schedules a snow and/or ice alarm ahead of the normal alarm. Otherwise it
 * schedules only the normal alarm at its own time. The fields alarm, snowAverage, iceAverage and
 * reportReceived carry state between the asynchronous HTTP callbacks. Both scheduling paths end in
 * stopAlarmService, which stops the service.
 */
package de.telbevex.android.snowalarm;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcel;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import de.telbevex.android.R;
import de.telbevex.android.alarmclock.Alarm;
import de.telbevex.android.alarmclock.AlarmReceiver;
import de.telbevex.android.alarmclock.Alarms;
import de.telbevex.android.utils.RadioRestClient;
import de.telbevex.android.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SnowAlarmService extends Service
{
	/**
	 * The same id names the channel created in startForegroundNotification and the channel the
	 * notification builder posts to.
	 */
	public static final String notificationChannelId =
		"de.telbevex.android.herford_" + SnowAlarmService.class.getSimpleName();
	
	/**
	 * Set in onStartCommand and read by every scheduling method; scheduleAlarm overwrites its
	 * alert, streams, time and label on each call.
	 */
	public Alarm alarm;
	/**
	 * Written only by containsValidReport and not reset between calls, so a call that finds no
	 * in-range reports keeps the earlier values.
	 */
	public double iceAverage;
	public double snowAverage;
	public SimpleDateFormat dateTimeFormat =
		new SimpleDateFormat("HH:mm:ss dd-MM-yyyy", Locale.getDefault());
	/**
	 * Set once the report response arrives; onFinish and the temperature onFailure check it before
	 * scheduling the fallback.
	 */
	public boolean reportReceived = false;
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
	
	@Override
	public void onCreate()
	{
		startForegroundNotification();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		Log.i("SnowAlarmService", "Stop checking snow alarm");
		stopForeground(true);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Log.i("SnowAlarmService", "Running snow alarm checking");
		
		// A null intent leaves the alarm from an earlier start in place.
		if (intent != null)
		{
			alarm = AlarmReceiver.unmarshallAlarm(intent);
		}
		// Without an alarm there is nothing to schedule, so the service ends at once.
		if (alarm == null)
		{
			stopSelf();
		} else
		{
			fetchTemperature();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	public final boolean isWithinRange(double boxLatitude, double boxLongitude)
	{
		boolean withinRange = false;
		int permissionCoarse = ContextCompat.checkSelfPermission(
			this, Manifest.permission.ACCESS_COARSE_LOCATION);
		// Both coarse and fine permission are required; without them the method returns false, so
		// no report counts as nearby.
		if(permissionCoarse == PackageManager.PERMISSION_GRANTED
			&& ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
				== PackageManager.PERMISSION_GRANTED){
			try
			{
				LocationManager locationManager =
					(LocationManager) getApplicationContext().getSystemService(
					Context.LOCATION_SERVICE);
				// Only the last GPS fix is used; no fix means false.
				Location lastKnownLocation = locationManager.
					getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (lastKnownLocation != null)
				{
					float[] results = new float[3];
					double currLatitude = lastKnownLocation.getLatitude();
					double currLongitude = lastKnownLocation.getLongitude();
					
					Context appContext = getApplicationContext();
					// The resource value is in kilometres, so a value of 10 gives 10000 meters.
					float maxRangeMeters = appContext.getResources().getInteger(R.integer.range_km_for_snow_alarm)
						* 1000.0f;
					Location.distanceBetween(currLatitude, currLongitude, boxLatitude, boxLongitude, results);
					float rangeToStation = results[0];	// result is in meters
					withinRange = rangeToStation <= maxRangeMeters;
				}
			} catch (Exception e)
			{
				e.getMessage();
			}
		}
		return withinRange;
	}
	
	/**
	 * Iterate json array and determine, if there is a valid report.
	 *
	 * @param reportArray
	 *            containing reports
	 * @return true / false
	 */
	public boolean containsValidReport(JSONArray reportArray)
	{
		// Reports fall into two buckets: validity 20 in one, and validity 1 to 10 in the other.
		// Any other validity is ignored.
		double snowPointsOne = 0;
		int maxSnowReportsOne = 15;
		int reportsOne = 0;
		double usersOne = 0;
		double iceAverageOne = 0;
		
		int usersTenMinutes = 0;
		double snowPointsTwenty = 0;
		double usersTwenty = 0;
		double iceAverageTwenty = 0;
		
		JSONObject currentReport;
		int reportCount = reportArray.length();
		
		for (int i = 0; i < reportCount; i++)
		{
			try
			{
				currentReport = reportArray.getJSONObject(i);
				JSONObject currentReportPosition = currentReport.getJSONObject("location");
				double currReportLat = currentReportPosition.getDouble("latitude");
				double currReportLong = currentReportPosition.getDouble("longitude");
				if(isWithinRange(currReportLat, currReportLong)) {
					int validity = Integer.parseInt(currentReport.getString("validity"));
					if (validity == 1) {
						// at most 15 reports with validity 1 are counted
						if (reportsOne < maxSnowReportsOne) {
							reportsOne++;
							snowPointsOne += Integer.parseInt(currentReport.getString("snow"));
							iceAverageOne += Integer.parseInt(currentReport.getString("ice"));
							usersOne += 1;
						}
					} else if (validity == 20) {
						// Validity-20 reports have no cap, unlike the 15 validity-1 reports.
						usersTwenty += 1;
						snowPointsTwenty += Integer.parseInt(currentReport.getString("snow"));
						iceAverageTwenty += Integer.parseInt(currentReport.getString("ice"));
					} else if ((validity > 1)
						&& (validity <= 10)) {
						// The validity value itself is added as a weight. The report's snow and
						// ice still count once toward the averages, like a validity-1 report.
						usersTenMinutes += validity;
						snowPointsOne += Integer.parseInt(currentReport.getString("snow"));
						iceAverageOne += Integer.parseInt(currentReport.getString("ice"));
						usersOne += 1;
					}
				}
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		
		int minValidityForSnowAlarm = 0;
		// Any in-range validity-20 report makes that bucket decide alone, and its weight counts as
		// exactly 20.
		if(usersTwenty > 0) {
			snowAverage = snowPointsTwenty / usersTwenty;
			iceAverage = iceAverageTwenty / usersTwenty;
			minValidityForSnowAlarm = 20;
		} else if (usersOne > 0){
			// Example: 5 validity-1 reports plus two with validity 10 give a weight of 5 + 20 =
			// 25, and the averages divide by 7 reports.
			minValidityForSnowAlarm = reportsOne + usersTenMinutes;
			snowAverage = snowPointsOne / usersOne;
			iceAverage = iceAverageOne / usersOne;
		}

		// Snow needs a weight of at least 20 and an average of at least 0.5. Ice, below, needs
		// only an average of at least 0.5.
		boolean snowAlarm =
			(minValidityForSnowAlarm >= 20) && (snowAverage >= 0.5);

		return 	snowAlarm || iceAverage >= 0.5;
	}
	
	public final Uri assetUri(String asset)
	{
		return Uri.parse("assets://snowalarms/" + asset + ".mp3");
	}

	/**
	 * @param offsetMinutes time to subtract from the time of the normal alarm
	 * @param offsetSeconds seconds to subtract from the time of the normal alarm
	 * @return time of the alarm to schedule
	 */
	public final long computeAlarmTime(int offsetMinutes, int offsetSeconds) {
		// calculate the alarm time
		final int hoursSub = offsetMinutes / 60;
		// Example: 95 minutes splits into 1 hour and 35 minutes, so with the alarm at 07:00 and 20
		// seconds the result is 05:24:40.
		final int minutesSub = offsetMinutes - (hoursSub * 60);

		// The date is today's. Calendar.add carries across hour and day boundaries, so 00:10 minus
		// 30 minutes is 23:40 of the previous day.
		Calendar timeToFireAlarm = Calendar.getInstance();
		timeToFireAlarm.set(Calendar.HOUR_OF_DAY, alarm.hour);
		timeToFireAlarm.set(Calendar.MINUTE, alarm.minutes);
		timeToFireAlarm.set(Calendar.SECOND, 0);
		timeToFireAlarm.add(Calendar.HOUR_OF_DAY, -hoursSub);
		timeToFireAlarm.add(Calendar.MINUTE, -minutesSub);
		timeToFireAlarm.add(Calendar.SECOND, -offsetSeconds);

		return timeToFireAlarm.getTimeInMillis();
	}

	/**
	 * Schedule a single alarm, using the alert to fire.
	 * @param context context
	 * @param alert to fire
	 * @param radioStream of the radio
	 * @param metaStream of the radio
	 * @param timeInMillis at which the alarm fires
	 * @param requestCode of the alarm
	 * @param label of the alarm
	 */
	public final void scheduleAlarm(Context context, Uri alert, Uri radioStream, Uri metaStream, long timeInMillis,
							   int requestCode, String label) {
		// Each call first writes its values into the shared alarm, then snapshots it into the
		// parcel bytes. The receiver gets exactly this call's values, even though later calls
		// change the alarm again.
		Parcel out = Parcel.obtain();

		alarm.alert = alert;
		alarm.metaStream = metaStream;
		alarm.radioStream = radioStream;
		alarm.time = timeInMillis;
		alarm.label = label;


		alarm.writeToParcel(out, 0);
		out.setDataPosition(0);

		final Intent intent = new Intent("de.innomos.alarmclock.ALARM_ALERT");
		intent.setClass(context, AlarmReceiver.class);
		// The receiver rebuilds the alarm from these raw parcel bytes.
		intent.putExtra("de.innomos.alarmclock.intent.extra.alarm_raw", out.marshall());

		// FLAG_CANCEL_CURRENT replaces any pending broadcast with the same request code. Distinct
		// codes keep the snow, ice and normal alarms apart, while reusing a code replaces the
		// earlier alarm.
		PendingIntent sender = PendingIntent
			.getBroadcast(context, requestCode, intent,
						  PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		AlarmManager am =
			(AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		// Exact, so the wake-up alarm is not delayed; inexact only where exact alarms are not allowed.
		Alarms.setExact(am, alarm.time, sender);
		// The bytes were already copied out by marshall, so the parcel can be returned to the
		// pool.
		out.recycle();
	}

	/**
	 * Schedule either a snow or an ice alarm based on the reports loaded from the server plus the normal alarm.
	 * @param context context
	 */
	public final void scheduleAlarms(Context context) {
		String snowIceAlarmFile = "";
		String snowIceAlarmDescription = "";
		long seriousAlarmTime;

		final Uri metaStream = alarm.metaStream;
		final Uri radioStream = alarm.radioStream;
		final Uri alert = alarm.alert;
		final String label = alarm.label;

		Calendar timeToFireAlarm = Calendar.getInstance();//Current time
		int snowAlarmType = alarm.snowAlarmType;
		// 3: snow and ice, 2: snow, 1: ice
		if(snowAlarmType == 3){
			String snowAlarmFile = "snow_small_alarm";
			if(snowAverage >= 1.5){
				snowAlarmFile = "snow_big_alarm";
			}
			String snowAlarmDescription = getResources().getString(R.string.snow_small_alarm_label);
			if(snowAverage >= 1.5){
				snowAlarmDescription = getResources().getString(R.string.snow_big_alarm_label);
			}
			int snowOffset;
			if(snowAverage >= 1.5){
				snowOffset = alarm.bigSnowAlarmOffset;
			} else {
				snowOffset = alarm.smallSnowAlarmOffset;
			}
			int iceOffset;
			if(iceAverage >= 1.5){
				iceOffset = alarm.bigIceAlarmOffset;
			} else {
				iceOffset = alarm.smallIceAlarmOffset;
			}

			// Example: alarm 06:30 with a big snow offset of 30 and a small ice offset of 15 gives
			// snow at 05:44:40, ice at 05:44:50 and the normal alarm at 05:45:00.
			long alarmTime = computeAlarmTime(snowOffset + iceOffset, 20);

			scheduleAlarm(context, assetUri(snowAlarmFile), null, null, alarmTime, /*@requestCode*/0, snowAlarmDescription);

			final String iceAlarmFile;
			if(iceAverage >= 1.5){
				iceAlarmFile = "ice_big_alarm";
			} else {
				iceAlarmFile = "ice_small_alarm";
			}
			String iceAlarmDescription = getResources().getString(R.string.ice_small_alarm_label);
			if(iceAverage >= 1.5){
				iceAlarmDescription = getResources().getString(R.string.ice_big_alarm_label);
			}
			// snow alarm and ice alarm differ by 10 secs
			timeToFireAlarm.setTimeInMillis(alarmTime);
			timeToFireAlarm.add(Calendar.SECOND, 10);

			scheduleAlarm(context, assetUri(iceAlarmFile), null, null, timeToFireAlarm.getTimeInMillis(), /*@requestCode*/1, iceAlarmDescription);

			// normal alarm 10 secs later
			timeToFireAlarm.add(Calendar.SECOND, 10);
			scheduleAlarm(context, alert, radioStream, metaStream, timeToFireAlarm.getTimeInMillis(), /*@requestCode*/2, label);
		} else {

			// The type picks the sound, label and offset, whichever of snow or ice actually
			// crossed its threshold. The average of 1.5 or more selects the big variant.
			if(snowAlarmType == 2) {
				int subtractTime = alarm.smallSnowAlarmOffset;
				if(snowAverage >= 1.5){
					subtractTime = alarm.bigSnowAlarmOffset;
				}
				// Example: small snow offset 20 with the alarm at 07:00 gives 06:39:50; the normal
				// alarm then follows at 06:40:00.
				seriousAlarmTime = computeAlarmTime(subtractTime, 10);

				snowIceAlarmFile = "snow_small_alarm";
				if(snowAverage >= 1.5){
					snowIceAlarmFile = "snow_big_alarm";
				}
				snowIceAlarmDescription = getResources().getString(R.string.snow_small_alarm_label);
				if(snowAverage >= 1.5){
					snowIceAlarmDescription = getResources().getString(R.string.snow_big_alarm_label);
				}
			} else if(snowAlarmType == 1){
				int subtractTime = alarm.smallIceAlarmOffset;
				if(iceAverage >= 1.5){
					subtractTime = alarm.bigIceAlarmOffset;
				}
				seriousAlarmTime = computeAlarmTime(subtractTime, 10);

				snowIceAlarmFile = "ice_small_alarm";
				if(iceAverage >= 1.5){
					snowIceAlarmFile = "ice_big_alarm";
				}
				snowIceAlarmDescription = getResources().getString(R.string.ice_small_alarm_label);
				if(iceAverage >= 1.5){
					snowIceAlarmDescription = getResources().getString(R.string.ice_big_alarm_label);
				}
			}else {
				// For any other type the time stays 0 and the asset name and label stay empty, and
				// both alarms below are still scheduled.
				seriousAlarmTime = 0L;
			}

			scheduleAlarm(context, assetUri(snowIceAlarmFile), null, null, seriousAlarmTime, 0, snowIceAlarmDescription);

			timeToFireAlarm.setTimeInMillis(seriousAlarmTime);
			//snow and normal alarm differ by 10 secs
			timeToFireAlarm.add(Calendar.SECOND, 10);

			scheduleAlarm(context, alert, radioStream, metaStream, timeToFireAlarm.getTimeInMillis(), /*@requestCode*/1, label);
		}
		// Ends the run once every alarm is handed to the AlarmManager.
		stopAlarmService();
	}

	public final void scheduleFallbackAlarm() {
		final Uri metaStream = alarm.metaStream;
		final Uri radioStream = alarm.radioStream;
		final Uri alert = alarm.alert;
		final String label = alarm.label;

		// An offset of zero fires at the alarm's own hour and minute today. Request code 1 matches
		// the normal alarm in the single snow or ice path, so the fallback replaces that alarm.
		long time = computeAlarmTime(0, 0);
		scheduleAlarm(this, alert, radioStream, metaStream, time, 1, label);
		stopAlarmService();
	}

	/**
	 * Reports are requested only below 6 degrees or in radio test mode; otherwise only the normal
	 * alarm is scheduled. Either path that completes a report request ends with stopAlarmService.
	 */
	public final void fetchTemperature()
	{
		String tempUrl = "http://www.radio-station.example/worx/wetter/temperatur_owl.txt";
		RadioRestClient.post(tempUrl, null, new AsyncHttpResponseHandler()
		{
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] binaryData)
			{
				String temperature = null;
				try
				{
					temperature = new String(binaryData, "UTF-8");
				} catch (UnsupportedEncodingException ex)
				{
					ex.printStackTrace();
				}
				// The response body must be a plain integer; a temperature below 6 means 5 or
				// less.
				int temp = Integer.parseInt(temperature);
				boolean isTempFiveCelsius = temp < 6;
				
				if (isTempFiveCelsius || Utils.isRadioTest())
				{
					String url =
						Utils.isRadioTest() ?
							"http://www.radio-partner.example/fileadmin/misc/eiskratzer_report_test.json"
							: "http://www.radio-station.example/blitzer/eiskratzer_report.php?json=1";
					
					// The report request is made only after the temperature answer, so the
					// scheduling decision always follows both responses.
					RadioRestClient.post(url, null, new JsonHttpResponseHandler()
					{
						
						@Override
						public void onFinish()
						{
							// If no report response set reportReceived, the fallback still
							// schedules the normal alarm.
							super.onFinish();
							
							if (!reportReceived)
							{
								scheduleFallbackAlarm();
							}
						}
						
						@Override
						public void onSuccess(int statusCode, Header[] headers, JSONObject response)
						{
							super.onSuccess(statusCode, headers, response);
							
							reportReceived = true;
							
							JSONArray jsonArray;
							try
							{
								// Reports are expected under "meldung". If that key is missing,
								// the whole response is treated as a single report.
								jsonArray = response.getJSONArray("meldung");
							} catch (JSONException e)
							{
								jsonArray = new JSONArray();
								jsonArray.put(response);
							}

							// An empty list, or no valid report, leads to the normal alarm only.
							if (jsonArray != null && jsonArray.length() > 0
								&& containsValidReport(jsonArray))
							{
								scheduleAlarms(SnowAlarmService.this);
							} else
							{
								scheduleFallbackAlarm();
							}
						}
					});
				} else
				{
					// Too warm for snow or ice: only the normal alarm.
					scheduleFallbackAlarm();
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
			{
				// A failed temperature request still schedules the normal alarm.
				if (!reportReceived)
				{
					scheduleFallbackAlarm();
				}
			}
		});
	}
	
	public final void startForegroundNotification()
	{
		// From API 26 a notification must name an existing channel. It is created here with low
		// importance and no sound.
		if (Build.VERSION.SDK_INT >= 26)
		{
			NotificationManager manager =
				(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			if (manager != null)
			{
				CharSequence name = getString(R.string.app_name);
				NotificationChannel channel =
					new NotificationChannel(notificationChannelId, name,
											NotificationManager.IMPORTANCE_LOW);
				channel.setSound(null, null);
				manager.createNotificationChannel(channel);
			}
		}
		
		NotificationCompat.Builder builder =
			new NotificationCompat.Builder(this, notificationChannelId)
				.setSmallIcon(R.drawable.impressum)
				.setChannelId(notificationChannelId)
				.setOngoing(false);
		// onCreate calls this before any start command is handled; 543 is the notification id.
		startForeground(543, builder.build());
	}
	
	public final void stopAlarmService()
	{
		Intent intent =
			new Intent(getApplicationContext(), SnowAlarmService.class);
		// A PendingIntent matching this intent and request code 1234567 is built so that
		// AlarmManager.cancel can remove any scheduled start of this service that uses the same
		// pair.
		PendingIntent pintent =
			PendingIntent.getService(this, 1234567, intent, PendingIntent.FLAG_IMMUTABLE);

		// cancel a scheduled start of this service
		AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		mgr.cancel(pintent);
		
		// stopSelf ends this instance, and stopService also stops it through the explicit intent.
		stopSelf();
		stopService(intent);
	}
}
