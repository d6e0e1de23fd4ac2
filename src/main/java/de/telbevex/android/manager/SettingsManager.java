/*
 * Reads and writes the user's settings and personal data in a private shared-preferences file,
 * each under a fixed key with a default for when the key is unset. Every setter writes with apply,
 * which returns before the value reaches disk, although later reads in the process already see it.
 * Only the traffic radius and the parking filter setters also send the SETTINGS_CHANGE broadcast,
 * so listeners hear nothing about the other settings. Instances hold no cached values, so several
 * SettingsManager objects over one context see the same data.
 */
package de.telbevex.android.manager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * The user's settings and personal data, kept in the app's shared preferences; the settings
 * screens write them and the code that acts on them reads them here.
 */
public class SettingsManager {

    /**
     * The file name of the preferences; renaming it or any of the keys below makes saved values
     * read back as their defaults.
     */
    private static final String PREFERENCES = "settings";

    /** The broadcast the old DataService listens to; "command" names the setting that changed. */
    public static final String SETTINGS_CHANGE = "com.innomos.android.ams.de.ams.android.utils.settingschange";

    private final SharedPreferences prefs;
    private final Context context;

    public SettingsManager(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public String getName() {
        // Unset personal fields read as an empty string, never null.
        return prefs.getString("name", "");
    }

    public void setName(String name) {
        prefs.edit().putString("name", name).apply();
    }

    public String getSurname() {
        return prefs.getString("surname", "");
    }

    public void setSurname(String surname) {
        prefs.edit().putString("surname", surname).apply();
    }

    public String getUserResidence() {
        return prefs.getString("residence", "");
    }

    public void setUserResidence(String residence) {
        prefs.edit().putString("residence", residence).apply();
    }

    public String getTelephoneForInfo() {
        return prefs.getString("telephone", "");
    }

    public void setTelephoneForInfo(String telephone) {
        prefs.edit().putString("telephone", telephone).apply();
    }

    public boolean isAutoStart() {
        return prefs.getBoolean("auto_start", false);
    }

    public void setAutoStart(boolean autoStart) {
        prefs.edit().putBoolean("auto_start", autoStart).apply();
    }

    public boolean isAutoChangeStreaming() {
        // Defaults to true until the user turns it off.
        return prefs.getBoolean("auto_change_streaming", true);
    }

    public void setAutoChangeStreaming(boolean autoChange) {
        prefs.edit().putBoolean("auto_change_streaming", autoChange).apply();
    }

    public boolean isLocationEnable() {
        return prefs.getBoolean("location", true);
    }

    public void setLocationState(boolean enabled) {
        prefs.edit().putBoolean("location", enabled).apply();
    }

    public boolean isLocalBreakingnews() {
        return prefs.getBoolean("local_breaking_news", false);
    }

    public void setLocalBreakingnews(boolean enabled) {
        prefs.edit().putBoolean("local_breaking_news", enabled).apply();
    }

    public boolean isLocationKeyExisting() {
        // Tells an unset location flag apart from one set to true, which isLocationEnable cannot
        // do because it also returns true when unset.
        return prefs.contains("location");
    }

    public boolean isStreamHQ() {
        // Unset means HQ, so a fresh install streams the HQ URL of each channel.
        return prefs.getBoolean("stream_hq", true);
    }

    public void setIsStreamHQ(boolean hq) {
        prefs.edit().putBoolean("stream_hq", hq).apply();
    }

    /** Whether the old app may notify about a traffic report near the device. */
    public boolean isNotificationEnable() {
        return prefs.getBoolean("notification_enable", true);
    }

    public boolean isGoogleTracking() {
        return prefs.getBoolean("google_tracking", false);
    }

    public void setGoogleTracking(boolean enabled) {
        prefs.edit().putBoolean("google_tracking", enabled).apply();
    }

    /** The radius of the traffic reports shown, in km. */
    public int getUmkreisKM() {
        // 30 km until the user picks another radius.
        return prefs.getInt("umkreis_km", 30);
    }

    public void setUmkreisKM(int km) {
        prefs.edit().putInt("umkreis_km", km).apply();
        // Written before announcing, so a receiver reading the setting on the broadcast sees the
        // new radius.
        announce("umkreis_km");
    }

    /** The index into R.array.parken_array of the parking houses shown. */
    public int getParkingFilter() {
        return prefs.getInt("parking_filter", 0);
    }

    public void setParkingFilter(int filter) {
        prefs.edit().putInt("parking_filter", filter).apply();
        announce("parking_filter");
    }

    private void announce(String key) {
        // setPackage limits delivery to receivers in this app; the extra "command" carries the
        // changed key, such as "umkreis_km".
        context.sendBroadcast(new Intent(SETTINGS_CHANGE).setPackage(context.getPackageName()).putExtra("command", key));
    }
}
