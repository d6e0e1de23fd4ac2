/*
 * Runs an end-to-end push notification test for the app. doTestPush first checks that
 * notifications are enabled, and otherwise offers a dialog that leads to the system settings. If
 * they are enabled, PushTestTask asks a push service, at a URL taken from resources, to send a
 * message to a per-install topic path, then watches the volatile pushReceived flag for about ten
 * seconds. The receiving side uses isTestPushNotification and informAboutTestPushReceiving to
 * recognise the message and send the local broadcast that sets that flag. registerReceiver must be
 * called before a test for the broadcast to count, and unregisterReceiver afterwards; the outcome
 * is shown as a dialog.
 */
package de.telbevex.android.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.annotation.StringRes;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.RemoteMessage;

import de.telbevex.android.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

public class TestPushFeatureDelegate {


    public static final String TAG = "TestPushFeatureDelegate";

    /**
     * Written by the receiver on the main thread and read by doInBackground on a worker thread,
     * hence volatile. It is cleared only after a successful check.
     */
    public volatile boolean pushReceived = false;
    public View progressView;
    public Activity activity;

    /**
     * Ignores the intent's contents, so any broadcast that passes the registered filter counts as
     * a received test push.
     */
    public BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            pushReceived = true;
        }
    };

    public TestPushFeatureDelegate(Activity activity, View progressView) {
        this.activity = activity;
        this.progressView = progressView;
    }

    /**
     * Topic names are kept per install. An empty or missing stored value makes a new one: a random
     * UUID without its four dashes, 32 hex characters. commit writes synchronously, so the name is
     * persisted before it is returned. It runs from doInBackground, off the main thread.
     */
    @SuppressLint("ApplySharedPref")
    public static String loadOrCreateTopicName(Context context) {
        SharedPreferences settings = context.getSharedPreferences("test_push", Context.MODE_PRIVATE);
        String topicName = settings.getString("topic_name", "");
        if(!TextUtils.isEmpty(topicName)) {
            return topicName;
        }
        else {
            topicName = UUID.randomUUID().toString().replace("-", "");
            settings.edit().putString("topic_name", topicName).commit();
            return topicName;
        }
    }

    /**
     * For example "ab12" becomes "/topics/ab12", which is put into the request's "to" field.
     */
    public static String buildTopicPath(String topicName) {
        return "/topics/"+topicName;
    }

    public final String getResourceString(@StringRes int resourceId) {
        return activity.getString(resourceId);
    }

    public final void sendEmail() {
        Utils.sendEmail(activity,activity.getString(R.string.test_push_email_subject));
    }

    /**
     * The filter action must match the one used in informAboutTestPushReceiving.
     * RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
     */
    public void registerReceiver() {
        ContextCompat.registerReceiver(activity, pushReceiver, new IntentFilter("TEST_PUSH_ACTION"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Android throws IllegalArgumentException if this receiver is not currently registered, so
     * calls must pair with registerReceiver.
     */
    public void unregisterReceiver() {
        activity.unregisterReceiver(pushReceiver);
    }

    /**
     * Both title and body must equal the resource strings exactly. These are the same strings
     * PushTestTask puts into the request. A null message, or one without a notification part,
     * yields false.
     */
    public static boolean isTestPushNotification(Context context,RemoteMessage message) {
        boolean result = false;
        if (message != null && message.getNotification() != null) {
            final RemoteMessage.Notification notification = message.getNotification();
            boolean titleMatches = context.getString(R.string.test_push_notification_title).equals(notification.getTitle());
            boolean bodyMatches = context.getString(R.string.test_push_notification_body).equals(notification.getBody());
            result = titleMatches && bodyMatches;

        }
        return result;
    }

    public static void informAboutTestPushReceiving(Context context) {
        context.sendBroadcast(new Intent("TEST_PUSH_ACTION"));
    }

    /**
     * TEST_FAILED means the request went out but no broadcast arrived in time.
     * TRIGGERING_PUSH_FAILED means the request itself threw.
     */
    public enum TestPushTaskResult {
        TRIGGERING_PUSH_FAILED,
        TEST_FAILED,
        SUCCESS
    }

    /**
     * Runs on the main thread. AsyncTask.execute must be called there, and onPreExecute touches
     * progressView.
     */
    public void doTestPush() {

        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(activity);
        boolean areNotificationsEnabled = notificationManagerCompat.areNotificationsEnabled();
        if(areNotificationsEnabled) {
            new PushTestTask().execute();
        }
        else {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.test_push_no_rights_title)
                    .setMessage(R.string.test_push_no_rights_message)
                    .setNegativeButton(R.string.close,null)
                    .setPositiveButton(R.string.test_push_no_rights_settings, (dialog, which) -> {
                        openNotificationSettings();
                    })
                    .show();
        }
    }

    /**
     * The first intent carries the settings-screen extras for both older and newer Android
     * releases. If no activity handles it, the app's details screen is opened instead. That second
     * start is not wrapped in a try.
     */
    public final void openNotificationSettings() {
        Intent settings = new Intent();
        settings.setAction("android.settings.APP_NOTIFICATION_SETTINGS");

        settings.putExtra("app_package", activity.getPackageName());
        settings.putExtra("app_uid", activity.getApplicationInfo().uid);
        settings.putExtra("android.provider.extra.APP_PACKAGE", activity.getPackageName());
        try {
            activity.startActivity(settings);
        }
        catch (ActivityNotFoundException e) {
            settings = new Intent();
            settings.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            settings.setData(Uri.fromParts("package", activity.getPackageName(), null));
            activity.startActivity(settings);
        }
    }

    /**
     * Being an inner class, the task reaches the delegate's activity, progressView and
     * pushReceived flag directly.
     */
    @SuppressLint("StaticFieldLeak")
    public class PushTestTask extends AsyncTask<Void, Void, TestPushTaskResult> {

        public PushTestTask() {
        }

        @Override
        public void onPreExecute() {
            Log.d(TAG, "TestPushTask.onPreExecute: ");
            progressView.setVisibility(View.VISIBLE);
        }

        @Override
        public TestPushTaskResult doInBackground(Void... unit) {
            // Stays TEST_FAILED unless the request throws or the flag is seen, so a timed-out wait
            // needs no extra assignment.
            TestPushTaskResult testPushTaskResult = TestPushTaskResult.TEST_FAILED;
            String topicName = loadOrCreateTopicName(activity);
            try {
                Log.d(TAG, "TestPushTask.doInBackground: subscribeToTopic: "+topicName);
                // A five-second wait before the request, so a full failed run lasts roughly
                // fifteen seconds plus network time.
                pause(5000);
                boolean triggeringPushFailed = false;
                try {
                    // The station's push service sends the message with its own server key, which
                    // the app does not carry.
                    URL url = new URL(getResourceString(R.string.test_push_url));
                    HttpURLConnection con = (HttpURLConnection) url.openConnection();

                    con.setRequestProperty("Content-Type", "application/json");
                    con.setRequestMethod("POST");
                    // Connect and read are each limited to five seconds. Exceeding either throws
                    // and lands in the catch below.
                    con.setConnectTimeout(5000);
                    con.setReadTimeout(5000);
                    con.setDoOutput(true);
                    con.setDoInput(true);
                    // Placeholders in order: topic path, package name, notification title,
                    // notification body.
                    String body = String.format("{\n" +
                            "  \"to\": \"%s\",\n" +
                            "  \"priority\": \"high\",\n" +
                            "  \"restricted_package_name\": \"%s\",\n" +
                            "  \"notification\": {\n" +
                            "    \"title\": \"%s\",\n" +
                            "    \"body\": \"%s\",\n" +
                            "    \"sound\": \"default\",\n" +
                            "    \"PushNotificationTest\": \"1\"\n" +
                            "  }\n" +
                            "}",
                            buildTopicPath(topicName),"de.telbevex.android.herford",getResourceString(R.string.test_push_notification_title),getResourceString(R.string.test_push_notification_body));
                    OutputStreamWriter writer = new OutputStreamWriter(con.getOutputStream());
                    writer.write(body);
                    writer.flush();
                    writer.close();
                    Log.d(TAG, "TestPushTask.doInBackground: Send request to the push service to trigger push to channel: [" + topicName+"]");
                    Log.d(TAG, "TestPushTask.doInBackground: request: "+url.toString());
                    Log.d(TAG, "TestPushTask.doInBackground: body: "+body);

                    StringBuilder sb = new StringBuilder();
                    // getResponseCode sends the request and waits for the reply. A non-200 status
                    // is only logged, not treated as failure, so the result still depends on the
                    // polling below.
                    int HttpResult =con.getResponseCode();
                    if (HttpResult ==HttpURLConnection.HTTP_OK){
                        BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(),"utf-8"));
                        String line = null;
                        while ((line = br.readLine()) != null) {
                            sb.append(line).append("\n");
                        }

                        br.close();

                        Log.d(TAG, "TestPushTask.response: "+sb.toString());
                    }else{
                        String line = con.getResponseMessage();
                        Log.d(TAG, "TestPushTask.response: "+line);
                    }
                    con.disconnect();

                }
                catch (Exception ex) {
                    Log.e(TAG, "TestPushTask.doInBackground: fail to trigger push: ",ex);
                    triggeringPushFailed = true;
                    testPushTaskResult = TestPushTaskResult.TRIGGERING_PUSH_FAILED;
                }

                if(!triggeringPushFailed) {
                    // Checks the flag up to ten times, one second apart, before giving up. For
                    // example, a broadcast arriving 3.5 seconds in is seen at i = 4. The flag is
                    // cleared on success so the next run starts false.
                    for(int i = 0;i < 10; i++) {
                        if(pushReceived) {
                            testPushTaskResult = TestPushTaskResult.SUCCESS;
                            pushReceived = false;
                            break;
                        }
                        pause(1000);
                    }
                }
            }
            finally {
                Log.d(TAG, "TestPushTask.doInBackground: unsubscribeFromTopic: "+topicName);
            }
            return testPushTaskResult;
        }

        /**
         * An interrupt is printed and swallowed, so the sleep just ends early and the loop
         * continues.
         */
        public final void pause(long milliseconds) {
            try {
                Thread.sleep(milliseconds);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        /**
         * Runs on the main thread with the value returned by doInBackground.
         */
        @Override
        public void onPostExecute(TestPushTaskResult result) {
            Log.d(TAG, "TestPushTask.onPostExecute: result: "+result.toString());

            // Dialogs need a live activity window, so nothing is shown, and the progress view
            // stays visible, once the activity is finishing.
            if(!activity.isFinishing()){
                progressView.setVisibility(View.GONE);
                switch (result) {
                    case SUCCESS:
                        new AlertDialog.Builder(activity)
                                .setMessage(R.string.test_push_success_message)
                                .setNeutralButton(R.string.ok,null)
                                .show();
                        break;
                    case TRIGGERING_PUSH_FAILED:
                        new AlertDialog.Builder(activity)
                                .setTitle(R.string.test_push_triggering_failed_title)
                                .setMessage(R.string.test_push_triggering_failed_message)
                                .setNeutralButton(R.string.ok,null)
                                .show();
                        break;
                    // TEST_FAILED and any unexpected value share this dialog. Its positive button
                    // calls sendEmail, which passes the test subject string to Utils.sendEmail.
                    case TEST_FAILED:
                    default:
                        new AlertDialog.Builder(activity)
                                .setTitle(R.string.test_push_failed_title)
                                .setMessage(R.string.test_push_failed_message)
                                .setNegativeButton(R.string.close,null)
                                .setPositiveButton(R.string.test_push_contact,(dialog, which) -> {
                                    sendEmail();
                                })
                                .show();
                        break;
                }

            }
        }

    }
}
