/*
 * Static wrapper around the FirebaseRemoteConfig singleton. setUpFirebaseRemoteConfig sets a
 * 12-hour minimum fetch interval and loads defaults from XML. fetch pulls and activates new values
 * tied to an Activity's lifecycle. The two getters read seasonal channel flags and log them.
 * Running setup before the getters means the XML defaults apply until a fetch succeeds.
 */
package de.telbevex.android.utils;

import android.app.Activity;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import de.telbevex.android.R;

public class FirebaseRemoteConfigHelper {

    public static void fetch(final Activity activity) {
        Logger.d("fetch:  from " + activity.getClass().getSimpleName());

        // Passing the activity scopes the listener to its lifecycle. The callback only logs, and
        // new values are read later through the getters.
        FirebaseRemoteConfig.getInstance().fetchAndActivate().addOnCompleteListener(activity, task -> {
            if (task.isSuccessful()) {
                Logger.d("fetch: onComplete3: Config params updated");
            } else {
                Logger.d("fetch: onComplete3() Fetch failed");
            }
        });
    }

    public static void setUpFirebaseRemoteConfig() {
        final FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(12 * 60 * 60)
                .build();
        FirebaseRemoteConfig frc = FirebaseRemoteConfig.getInstance();
        frc.setConfigSettingsAsync(settings);
        frc.setDefaultsAsync(R.xml.remote_config_defaults);
    }

    public static boolean shouldShowCarnivalChannel() {
        // getBoolean returns the activated remote value if there is one, otherwise the XML
        // default, otherwise false.
        final boolean show = FirebaseRemoteConfig
                .getInstance()
                .getBoolean("show_carnival_channel");

        Logger.d("shouldShowCarnivalChannel: " + show);

        return show;
    }

    public static boolean shouldShowChristmasChannel() {
        final boolean show = FirebaseRemoteConfig
                .getInstance()
                .getBoolean("show_christmas_channel");

        Logger.d("shouldShowChristmasChannel: " + show);
        return show;
    }
}
