/*
 * Removes this device's push registration from an older backend instance, once.
 * unsubscribeFromOldBackendlessInstanceIfNeeded checks a SharedPreferences flag. If the flag is
 * unset, it sends an asynchronous DELETE for the device id's registration, with the old
 * application id and secret key as headers. The flag is set on success, or on a 404 carrying code
 * 5001. Any other failure leaves the flag unset, so the next call tries again.
 */
package de.telbevex.android.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.message.BasicHeader;

import de.telbevex.android.R;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class OldBackendlessHelper {
    public static final String TAG = "OldBackendlessHelper";

    @SuppressLint("HardwareIds")
    public static String getDeviceId() {
        String deviceId = Build.SERIAL;

        // Only a null or empty serial falls back to a generated id; any other serial is returned
        // as it is.
        if (deviceId == null || deviceId.equals("")) {
            try {
                // The random UUID is not stored here, so each call that reaches this line produces
                // a different id.
                deviceId = UUID.randomUUID().toString();
            } catch (Exception e) {
                // Reached only if randomUUID throws. A name-based UUID from these system
                // properties gives the same id for the same property values.
                deviceId = UUID.nameUUIDFromBytes(
                        (System.getProperty("os.name") +
                                System.getProperty("os.arch") +
                                System.getProperty("os.version") +
                                System.getProperty("user.name") +
                                System.getProperty("java.home")).getBytes()).toString();
            }
        }

        return deviceId;
    }

    public static void unsubscribeFromOldBackendlessInstanceIfNeeded(Context context) {
        // A private preferences file holds the single "unsubscribed" flag that makes this run at
        // most until one success.
        final SharedPreferences sharedPreferences = context.getSharedPreferences("old_backendless", Context.MODE_PRIVATE);
        final boolean isUnsubscribed = sharedPreferences.getBoolean("unsubscribed", false);
        Logger.d(TAG, "unsubscribeFromOldBackendlessInstanceIfNeeded: isUnsubscribed = " + isUnsubscribed);

        if (isUnsubscribed) {
            return;
        }

        final String deviceId = getDeviceId();
        Logger.d(TAG, "unsubscribeFromOldBackendlessInstanceIfNeeded: deviceId = " + deviceId);

        String url = "https://baas.backend.example/api/v1/messaging/registrations/"
                + deviceId;

        String applicationId = context.getString(R.string.backendless_app_id_old);
        String secretKey = context.getString(R.string.backendless_android_secret_key_old);
        Header[] headers = {
                new BasicHeader("application-id", applicationId),
                new BasicHeader("secret-key", secretKey)
        };

        AsyncHttpClient ahc = new AsyncHttpClient();

        // The call returns at once and the flag is written later in a callback, so two calls made
        // before the first completes both send the DELETE.
        ahc.delete(context, url, headers, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                Logger.d(TAG, "unsubscribeFromOldBackendlessInstanceIfNeeded: onSuccess("
                        + statusCode + ") = " + response);
                markUnsubscribed();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                Logger.d(TAG, "unsubscribeFromOldBackendlessInstanceIfNeeded: onFailure("
                        + statusCode + ") = " + response);

                // 404 with code 5001: the registration no longer exists
                if (statusCode == 404) {
                    try {
                        // response can be null when the body is not JSON, which is why it is
                        // checked first. A non-numeric "code" makes getInt throw, and the flag
                        // stays unset.
                        if (response != null && response.has("code") && response.getInt("code") == 5001) {
                            Logger.d(TAG, "unsubscribeFromOldBackendlessInstanceIfNeeded: onFailure: already deleted");
                            markUnsubscribed();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            public final void markUnsubscribed() {
                // apply() writes the flag asynchronously through the sharedPreferences captured
                // from the enclosing method.
                sharedPreferences.edit().putBoolean("unsubscribed", true).apply();
            }
        });
    }
}
