/*
 * Tracks the device position through LocationManager updates from the GPS and network providers
 * and broadcasts it to this app under ACTION, with the Location in the POSITION extra, or null
 * when no position is known. The listener keeps any GPS fix, but a network fix replaces the stored
 * one only when it is more than 80 seconds newer. A receiver on the same action answers
 * CMD_GET_POSITION requests with a new broadcast; binding, creation without enabled providers and
 * destruction also broadcast. Updates start in onCreate and stop in onDestroy, and only when both
 * location permissions are granted.
 */
package de.telbevex.android.services;

import android.Manifest;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import de.telbevex.android.utils.Logger;

/**
 * Provide coarse grain updates of the device location position to various listeners
 */
public class LocationService extends Service {

    public static final String logTag = LocationService.class.getSimpleName();

    /**
     * Used both for outgoing position broadcasts and for incoming commands; the CMD extra tells
     * them apart.
     */
    public static final String ACTION = "com.innomos.android.ams.services.LocationService.action";
    public static final String POSITION = "com.innomos.android.ams.services.LocationService.position";
    public static final String CMD = "com.innomos.android.ams.services.LocationService.command";
    public static final String CMD_GET_POSITION = "com.innomos.android.ams.services.LocationService.get_position";

    public LocationManager locationManager;
    /**
     * Most recent accepted fix; null when none is known or all providers are gone.
     */
    public Location lastLocation;

    public final BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The service's own position broadcasts use this action but carry no CMD extra, so
            // they are ignored here.
            if (intent.hasExtra(CMD) && CMD_GET_POSITION.equals(intent.getStringExtra(CMD))) {
                broadcastPosition();
            }
        }
    };

    public final LocationListener locationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {

            // A stored fix at 0 s is replaced by a network fix at 90 s (90,000 ms > 80,000) but
            // not by one at 60 s; a GPS fix replaces it at any time.
            if (lastLocation==null) {
                lastLocation = location;
            } else {
                if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
                    lastLocation = location;
                } else {
                    if (location.getTime() - lastLocation.getTime() > 80000) {
                        lastLocation = location;
                    }
                }
            }

            // Broadcasts after every callback, even when the new fix was rejected, so receivers
            // get the kept position again.
            broadcastPosition();
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // getProviders(true) returns only enabled providers, so an empty list means none is
            // left.
            if (locationManager.getProviders(true).isEmpty()) {
                // we just lost last provider
                lastLocation = null;
                broadcastPosition();
            }
        }
    };

    public static boolean bindToService(Context context, ServiceConnection serviceConnection, int flags) {
        Intent serviceIntent = new Intent(context, LocationService.class);
        return context.bindService(serviceIntent, serviceConnection, flags);
    }

    public LocationService() {
        super();
    }

    /**
     * Binding returns no interface; its effect is that the service gets created and the current
     * position is broadcast at once.
     */
    @Override
    public IBinder onBind(Intent intent) {
        broadcastPosition();
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        locationManager.getBestProvider(criteria, true);

        if (locationManager.getProviders(true).isEmpty()) {
            // there is no enabled provider active
            lastLocation = null;
            broadcastPosition();
        }

        startLocationUpdates();

        IntentFilter filter = new IntentFilter(ACTION);
        ContextCompat.registerReceiver(this, commandReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onDestroy() {
        // Cleared first so the final broadcast tells receivers that no position is known anymore.
        lastLocation = null;
        broadcastPosition();
        stopLocationUpdates();

        unregisterReceiver(commandReceiver);

        super.onDestroy();
    }

    /**
     * Does nothing unless both coarse and fine permission are granted. The last known network fix
     * is preferred over GPS as a starting value. GPS updates are requested every 10 * 60 * 1000 =
     * 600,000 ms or 500 m, network updates every 90,000 ms or 2000 m. A provider missing on the
     * device throws IllegalArgumentException, which is only logged, so the other provider is still
     * registered.
     */
    public final void startLocationUpdates() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (lastLocation == null)
            lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10 * 60 * 1000, 500, locationListener);
        } catch (IllegalArgumentException ex) {
            Logger.w(LocationService.class.getSimpleName() + ": GPS_PROVIDER", ex);
        }
        try {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1 * 90 * 1000, 2000, locationListener);
        } catch (IllegalArgumentException ex) {
            Logger.w(LocationService.class.getSimpleName() + ": NETWORK_PROVIDER", ex);
        }
    }

    public final void stopLocationUpdates() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        locationManager.removeUpdates(locationListener);
    }

    public final void broadcastPosition() {
        Intent intent = new Intent(ACTION);
        // Only this app's receivers get the position.
        intent.setPackage(getPackageName());
        // A null extra is how receivers learn that no position is known.
        intent.putExtra(POSITION, lastLocation);
        sendBroadcast(intent);
    }
}
