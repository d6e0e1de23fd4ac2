package de.telbevex.android.utils;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.RemoteViews;

import de.telbevex.android.R;
import de.telbevex.android.alarmclock.Alarms;
import de.telbevex.android.alarmclock.SetAlarm;
import de.telbevex.android.manager.BreakingNewsManager;
import de.telbevex.android.manager.SettingsManager;
import de.telbevex.android.app.model.Meldung;
import de.telbevex.android.ui.activity.SettingsActivity;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

public class Utils {

	/**
	 * Keys inside the EVALUATION_SETTINGS preferences file. checkFirstStart, recallAlarmClock,
	 * resetLaunchCount and disableEvaluation all share them.
	 */
	public static final String EVALUATE_NUMB_LAUNCHES = "EVALUATE_NUMB_LAUNCHES";
	public static final String EVALUATE_DONT_ASK = "EVALUATE_DONT_ASK";
	public static final String EVALUATION_SETTINGS = "EVALUATION_SETTINGS";
	public static final String EVALUATE_FIRST_START = "EVALUATE_FIRST_START";
	public static final String EVALUATE_FIRST_START_TIME = "EVALUATE_FIRST_START_TIME";

	/**
	 * The method checkFirstStart verifies, when the application was started
	 * previously. If the app is started for the first time, an internal
	 * {@link SharedPreferences} file will be created. Additionally, the method
	 * {@link BreakingNewsManager#areBreakingNewsAvailable(Context)} was called
	 * to decide, if the Breaking News dialog should be shown or not.
	 * 
	 * Under some circumstances the method will also show a dialog to invite the
	 * user to rate the app or to send feedback email.
	 * 
	 * @param context
	 *            Context of the Activity (e.g. MainActivity).
	 */
	public static void checkFirstStart(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(EVALUATION_SETTINGS,
				Context.MODE_PRIVATE);

		boolean firstStart = preferences.getBoolean(EVALUATE_FIRST_START, true);

		if (firstStart) {

			Editor editor = preferences.edit();
			editor.putBoolean(EVALUATE_FIRST_START, false);
			editor.putLong(EVALUATE_FIRST_START_TIME, new Date().getTime());
			// The first launch counts as 1, so the rate dialog can first appear on the tenth
			// launch.
			editor.putInt(EVALUATE_NUMB_LAUNCHES, 1);
			editor.apply();

			boolean areBreakingNewsAvailable = BreakingNewsManager.areBreakingNewsAvailable(context);
			if (areBreakingNewsAvailable) {
				showBreakingNewsDialog(context);
			}
		} else {

			long firstStartTime = preferences.getLong(EVALUATE_FIRST_START_TIME, new Date()
					.getTime());
			int launch_count = preferences.getInt(EVALUATE_NUMB_LAUNCHES, 1);

			Editor editor = preferences.edit();
			// The count is stored before the don't-ask check, so launches keep being counted after
			// evaluation is disabled. For example, a stored 9 becomes 10 on this launch.
			editor.putInt(EVALUATE_NUMB_LAUNCHES, ++launch_count).apply();

			boolean dontask = preferences.getBoolean(EVALUATE_DONT_ASK, false);
			// A set don't-ask flag suppresses both evaluation dialogs, but the launch count has
			// already been updated above.
			if (dontask == true)
				return;

			Calendar calendar = Calendar.getInstance();
			Date d = new Date();
			d.setTime(firstStartTime);
			calendar.setTime(d);

			Calendar calendar1 = Calendar.getInstance();
			long milliseconds1 = calendar.getTimeInMillis();
			long milliseconds2 = calendar1.getTimeInMillis();
			long diff = milliseconds2 - milliseconds1;
			// Integer division drops partial days, so 59.9 days counts as 59. At exactly 60 days,
			// neither condition below holds, so neither dialog is shown.
			long days = diff / (24 * 60 * 60 * 1000);

			/* Wird aufgerufen, wenn * Anzahl Starts >= 10 */
			/* Anzahl Tage seit erstem Launch < 60 Tage */
			if (launch_count >= 10 && days < 60) {
				showEvaluateRateDialog(context);
			}

			/* Wird aufgerufen, wenn * Anzahl Starts < 10 */
			/* Anzahl Tage seit erstem Launch > 60 */
			if (launch_count < 10 && days > 60) {
				// This only fires for rare users: fewer than 10 launches but more than 60 days
				// since the first start. resetLaunchCount() from either dialog restarts this
				// window's launch count at 0.
				showEvaluateEmailDialog(context);
			}

		}

	}

	/**
	 * Verify the availability of a certain {@link Uri} (e.g. Webapi
	 * {@link Uri}.
	 * 
	 * @param context
	 *            Context of the caller.
	 * @param uri
	 *            URI to ask for availability.
	 * @return True if the URI is available.
	 */
	public static boolean checkUriAvailability(Context context, Uri uri) {
		if (uri == null || uri == Uri.EMPTY) {
			return false; // Null and Empty urls cannot be checked
		}
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

			if (networkInfo != null && networkInfo.isConnected()) {
				// Only check the given URI if a network connection
				// is available, otherwise the HttpURLConnection
				// may take a long time for timeout

				URL url = new URL(uri.toString());
				HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
				urlc.setRequestProperty("Connection", "close");
				// Connecting and reading the answer are each limited to two seconds.
				urlc.setConnectTimeout(2000); // Timeout 2 secs
				urlc.setReadTimeout(2000);
				urlc.connect();
				// Only HTTP 200 counts as available. Other success codes, redirects and any
				// exception return false.
				try {
					if (urlc.getResponseCode() == 200) {
						return true;
					}
				} finally {
					urlc.disconnect();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Closes a {@link Closeable} like InputStream or OutputStream.
	 * 
	 * @param closeable
	 *            {@link Closeable} to close.
	 */
	public static void close(Closeable closeable) {
		// A null argument is ignored, and close failures are only printed, so this can be called
		// in finally blocks.
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Convert the content of an {@link InputStream} to a {@link String}.
	 * 
	 * @param is
	 *            Input stream to read.
	 * @return String with stream content.
	 */
	public static String convertStreamToString(InputStream is) {

		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				// Every line, including the last, gets a trailing "\n", and "\r\n" becomes "\n".
				// For example, "a\r\nb" yields "a\nb\n" and an empty stream yields "".
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				// The caller's stream is always closed here, even after a read error. In that case
				// the text read so far is returned.
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	/**
	 * Checks if the caller has access to the internet.
	 * 
	 * @param context
	 *            Context of the caller.
	 * @return True if access to internet is possible.
	 */
	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected()) {
			return true;
		}
		return false;
	}

	/**
	 * Provides a unique identifier for this installation, stored in the file
	 * "INSTALLATION" in the app's files directory.
	 */
	public static class Installation {
		public static String installationId;

		public static String readFile(File file) throws IOException {
			RandomAccessFile reader = new RandomAccessFile(file, "r");
			byte[] bytes = new byte[(int) reader.length()];
			reader.readFully(bytes);
			reader.close();
			// Decoded with the platform default charset; the stored id is plain ASCII hex.
			return new String(bytes);
		}

		public static void writeUuid(File file) throws IOException {
			FileOutputStream out = new FileOutputStream(file);
			// Stores the random UUID without its four dashes, so the file holds 32 hex characters.
			out.write(UUID.randomUUID().toString().replaceAll("-", "").getBytes());
			out.close();
		}

		// Returns a unique identifier for this installation.
		public synchronized static String id(Context context) {
			// The id is cached in a static field after the first read; synchronized keeps two
			// threads from both creating the file.
			if (installationId == null) {
				File installation = new File(context.getFilesDir(), "INSTALLATION");
				try {
					if (!installation.exists())
						writeUuid(installation);
					installationId = readFile(installation);
				} catch (Exception e) {
					// I/O failures are rethrown unchecked, so callers of id() get a
					// RuntimeException rather than null.
					throw new RuntimeException(e);
				}
			}
			return installationId;
		}

	}

	/**
	 * Check whether the current date lies within the snow alarm period, which
	 * runs from November 1 until April 15.
	 * 
	 * @return True if within the snow alarm period, false otherwise.
	 */
	public static boolean isSnowAlarmPeriod() {

		// Brauch ich um den zeitlichen Kontext zu erkennen
		Calendar cal_now = Calendar.getInstance();
		// Beginn des Zeitraums im aktuellen Jahr
		Calendar cal_AllDay_StartTS = Calendar.getInstance();
		// Only the year, month and day are set; the time of day comes from getInstance(). Only
		// DAY_OF_YEAR is compared below, so the time has no effect.
		cal_AllDay_StartTS.set(cal_now.get(Calendar.YEAR), Calendar.NOVEMBER, 1);

		Calendar cal_AllDay_StopTS = Calendar.getInstance();
		cal_AllDay_StopTS.set(cal_now.get(Calendar.YEAR), Calendar.APRIL, 15);

		// Kommt der Start vor dem aktuellem Datum
		boolean cal_AllDay_Start = (cal_now.get(Calendar.DAY_OF_YEAR) >= cal_AllDay_StartTS
				.get(Calendar.DAY_OF_YEAR));
		// Ist das Ende nach dem aktuellem Datum
		boolean cal_AllDay_end = (cal_now.get(Calendar.DAY_OF_YEAR) <= cal_AllDay_StopTS
				.get(Calendar.DAY_OF_YEAR));

		// The start and end days never overlap, since November 1 falls later in the year than
		// April 15, so at most one flag is true and XOR acts as OR here. For example, December 10
		// sets only the start flag (true), March 3 sets only the end flag (true), and June 1 sets
		// neither (false).
		return cal_AllDay_Start ^ cal_AllDay_end;
	}

	/**
	 * Check the charSequence for {@code null} or empty content and return a
	 * boolean value.
	 * 
	 * @param  charSequence charSequence to evaluate
	 * @return True if the charSequence is empty, false otherwise.
	 */
	public static boolean isStringEmpty(CharSequence charSequence) {

		if (charSequence == null || charSequence.length() == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Reset the value for {@link #EVALUATE_NUMB_LAUNCHES} to 0 in shared
	 * preferences file.
	 * 
	 * @param context
	 *            Context of the caller.
	 */
	public static void resetLaunchCount(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(EVALUATION_SETTINGS,
				Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.putInt(EVALUATE_NUMB_LAUNCHES, 0).apply();
	}

	/**
	 * Disable the {@link #EVALUATE_DONT_ASK} value to true in the shared
	 * preferences file.
	 * 
	 * @param context
	 *            Context of the caller.
	 */
	public static void disableEvaluation(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(EVALUATION_SETTINGS,
				Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.putBoolean(EVALUATE_DONT_ASK, true).apply();
	}

	/**
	 * Create and show an {@link AlertDialog} with a certain message for
	 * alarmclock recall.
	 * <P>
	 * It's title is from {@link Context#getString(int) context.getString(
	 * R.string.alarm_dialog_title)} and it's message is from
	 * {@link Context#getString(int) context.getString(R.string.alarm_dialog_message)}.
	 * 
	 * @param context
	 *            Context of the caller
	 */
	public static void showAlarmRecallDialog(final Context context) {
		AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		alertDialog.setTitle(context.getString(R.string.alarm_dialog_title));
		alertDialog.setMessage(context.getString(R.string.alarm_dialog_message));

		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
				context.getString(R.string.dialog_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
				context.getString(R.string.alert_dialog_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						Calendar calendar = Calendar.getInstance(); // gets a
																	// calendar
																	// using the
																	// default
																	// time zone
																	// and
																	// locale.

						calendar.add(Calendar.MINUTE, 5);
						int hour = calendar.get(Calendar.HOUR_OF_DAY);
						int minute = calendar.get(Calendar.MINUTE);

						Uri alarmUri = Alarms.addAlarmWithTime(context, context.getContentResolver(),
								hour, minute);
						// Expects the second path segment of the returned URI to be the numeric
						// alarm id. Any other form throws NumberFormatException inside the click
						// handler.
						int alarm_id = Integer.parseInt(alarmUri.getPathSegments().get(1));

						Intent new_intent = new Intent(context, SetAlarm.class);
						new_intent.putExtra("de.innomos.alarmclock.alarm_id", alarm_id);
						new_intent.putExtra("de.innomos.alarmclock.is_new", true);
						context.startActivity(new_intent);

					}
				});

		alertDialog.show();

	}

	/**
	 * Create and show an {@link AlertDialog} with a certain message to allow
	 * the incoming Breaking News and a cancel option.
	 * 
	 * The dialog request a Breaking New subscription according to the
	 * {@link SettingsActivity#addOrRemoveFromChannel(Context, boolean)} method.
	 * 
	 * @param context
	 *            Context of the caller.
	 */
	public static void showBreakingNewsDialog(final Context context) {

		// The instance is created only for its constructor's effect and is not kept.
		new SettingsManager(context);

		AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		alertDialog.setTitle(context.getString(R.string.breaking_news_activate_title,
				context.getString(R.string.app_name)));
		alertDialog.setMessage(context.getString(R.string.breaking_news_activate_sub_title));

		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
				context.getString(R.string.breaking_news_not_allow),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						SettingsActivity.addOrRemoveFromChannel(context, false);
						dialog.dismiss();
					}
				});

		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
				context.getString(R.string.breaking_news_allow),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						SettingsActivity.addOrRemoveFromChannel(context, true);
						dialog.dismiss();
					}
				});

		alertDialog.show();

	}

	/**
	 * Create and show an {@link AlertDialog} with a certain message to send a
	 * feedback email directly or to disable the invitation permanently.
	 * <P>
	 * It's title is from {@link Context#getString(int) context.getString(R.string.
	 * evaluate_email_title)} and it's message is from
	 * {@link Context#getString(int) context.getString(R.string.evaluate_email_message)}.
	 * 
	 * @param context
	 *            Context of the caller
	 */
	public static void showEvaluateEmailDialog(final Context context) {

		AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		alertDialog.setTitle(context.getString(R.string.evaluate_email_title));
		alertDialog.setMessage(context.getString(R.string.evaluate_email_message));

		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
				context.getString(R.string.evaluate_email_send),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Send the feedback email
						Utils.sendEmail(context);
						// Disable the dialog
						Utils.disableEvaluation(context);
					}
				});

		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,
				context.getString(R.string.evaluate_rate_later),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Reset the launch count to zero (0).
						Utils.resetLaunchCount(context);
					}
				});

		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
				context.getString(R.string.evaluate_rate_dont_ask),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Simply disable the dialog
						Utils.disableEvaluation(context);
					}
				});

		alertDialog.show();

	}

	/**
	 * Create and show an {@link AlertDialog} with a certain message to rate the
	 * app and a cancel option.
	 * <P>
	 * It's title is from {@link Context#getString(int) context.getString(R.string.
	 * evaluate_rate_title)} and it's message is from
	 * {@link Context#getString(int) context.getString(R.string.evaluate_rate_message)}.
	 * 
	 * @param context
	 *            Context of the caller
	 */
	public static void showEvaluateRateDialog(final Context context) {

		AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		alertDialog.setTitle(context.getString(R.string.evaluate_rate_title));
		alertDialog.setMessage(context.getString(R.string.evaluate_rate_message));

		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
				context.getString(R.string.evaluate_rate_now),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Tries the store app's market URI first. If no app handles it, the web
						// URL below is opened instead, and evaluation is disabled in either case.
						final Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
						final Intent rateAppIntent = new Intent(Intent.ACTION_VIEW, uri);
						try {
							context.startActivity(rateAppIntent);
							Utils.disableEvaluation(context);
						} catch (ActivityNotFoundException e) {
							context.startActivity(new Intent(
									Intent.ACTION_VIEW,
									Uri.parse("http://play.google.com/store/apps/details?id="
											+ context
													.getPackageName())));
							Utils.disableEvaluation(context);
						}

					}
				});

		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,
				context.getString(R.string.evaluate_rate_later),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Reset the launch count to zero (0).
						Utils.resetLaunchCount(context);
					}
				});

		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
				context.getString(R.string.evaluate_rate_dont_ask),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Simply disable the dialog
						Utils.disableEvaluation(context);
					}
				});

		alertDialog.show();

	}

	/**
	 * Always returns false.
	 */
	public static boolean isRadioTest() {
		return false;
	}

	/**
	 * Read an InputStream and return it as a byte array.
	 * 
	 * @param stream
	 *            Stream to read.
	 * @return Byte array with stream content.
	 */
	public static byte[] readStreamBytes(InputStream stream) {
		ByteArrayOutputStream baos = null;
		try {
			baos = new ByteArrayOutputStream();
			byte[] byteBuffer = new byte[4096];
			int n = 0;
			while ((n = stream.read(byteBuffer, 0, byteBuffer.length)) != -1) {
				baos.write(byteBuffer, 0, n);
			}
			baos.flush();
			return baos.toByteArray();
		} catch (IOException e) {
			Logger.i("try read byte[] from input stream;", e);
			// Returns null rather than a partial array on a read error. The finally block closes
			// the passed-in stream in both cases.
			return null;
		} finally {
			close(baos);
			close(stream);
		}
	}

	/**
	 * Evaluate the current status of the shared preferences file and set an
	 * {@link AlertDialog} with a certain message to recall the alarmclock
	 * function and a cancel option.
	 * <P>
	 * It's title is from {@link Context#getString(int) context.getString(R.string.
	 * alarm_dialog_title)} and it's message is from
	 * {@link Context#getString(int) context.getString(R.string.alarm_dialog_message)}.
	 * 
	 * @param context
	 *            Context of the caller
	 */
	public static void recallAlarmClock(final Context context) {

		SharedPreferences prefs = context.getSharedPreferences(EVALUATION_SETTINGS,
				Context.MODE_PRIVATE);
		// Reads the same launch counter that checkFirstStart() maintains. It defaults to 1 if
		// checkFirstStart() has never stored it.
		int launch_count = prefs.getInt(EVALUATE_NUMB_LAUNCHES, 1);
		boolean recall_dialog = prefs.getBoolean("RECALL_ALARM_CLOCK", false);

		// Shows the recall dialog at most once per snow alarm period. The flag is set right after
		// showing and is only cleared once the period is over, so the next season can show it
		// again.
		if (launch_count >= 3 && isSnowAlarmPeriod() && recall_dialog == false) {
			showAlarmRecallDialog(context);
			Editor editor = prefs.edit();
			editor.putBoolean("RECALL_ALARM_CLOCK", true).apply();
		}

		// recall_dialog is the value read before the write above, so a flag set in this same call
		// is not cleared here.
		if (recall_dialog == true && !isSnowAlarmPeriod()) {
			Editor editor = prefs.edit();
			editor.putBoolean("RECALL_ALARM_CLOCK", false).apply();
		}
	}

	/**
	 * Create and send a feedback email to the specified
	 * ({@link R.string#email_address}) email address using the specified
	 * {@link R.string#email_subject}.
	 * <P>
	 * The feedback address is from
	 * {@link Context#getString(int) context.getString(R.string.email_address)}
	 * and its subject is from
	 * {@link Context#getString(int) context.getString(R.string.email_subject)}.
	 * 
	 * @param context
	 *            Context of the caller.
	 */
	public static void sendEmail(Context context) {
		sendEmail(context, context.getString(R.string.email_subject));
	}

	/**
	 * Show a {@link Notification} notification with certain content.
	 * 
	 * @param context
	 *            Context of the caller.
	 * @param meldung
	 *            Model to send.
	 */
	public static void showNotification(Context context, Meldung meldung) {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The previous notification with the same id 1 is cancelled before notify(1, ...), so only
		// one such notification is ever shown.
		notificationManager.cancel(1); // Notification Id 1

		// Set the icon, scrolling text and timestamp
		String strRoad = meldung.getRoad();
		String strDirection = meldung.getDirection();

		int icon = Meldung.getTypeIcon(meldung.getType());

		String tickerText = strRoad + " " + strDirection;

		long when = System.currentTimeMillis();

		// Set Notification
		RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification);
		contentView.setImageViewResource(R.id.icon, icon);
		contentView.setTextViewText(R.id.road, meldung.getRoad());
		contentView.setTextViewText(R.id.direction, meldung.getDirection());

		Notification notification = new Notification(icon, tickerText, when);
		notification.contentView = contentView;
		// FLAG_AUTO_CANCEL removes the notification when the user taps it.
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		notificationManager.notify(1, notification);
	}

	public static void sendEmail(Context context, String subject) {
		String emailAdress = context.getString(R.string.email_address);
		Uri uri = Uri.parse("mailto:" + emailAdress);

		Intent emailIntent = new Intent(Intent.ACTION_SENDTO, uri);
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		try {
			// If no app handles ACTION_SENDTO, the plain-text ACTION_SEND intent below is used. It
			// carries the address in EXTRA_EMAIL, which must be a String array. The chooser itself
			// always starts, so the missing handler is checked first.
			if (emailIntent.resolveActivity(context.getPackageManager()) == null) {
				throw new ActivityNotFoundException();
			}
			context.startActivity(Intent.createChooser(emailIntent, "Send email..."));
		} catch (ActivityNotFoundException e) {
			// If there are no installed Applications who can handle
			// the Intent.ACTION_SENDTO, then fallback to Intent.ACTION_SEND
			Intent emailIntentAlternative = new Intent(Intent.ACTION_SEND);
			emailIntentAlternative.setType("text/plain");
			emailIntentAlternative.putExtra(Intent.EXTRA_EMAIL, new String[] { emailAdress });
			emailIntentAlternative.putExtra(Intent.EXTRA_SUBJECT, subject);
			context.startActivity(emailIntentAlternative);
		}

	}

}
