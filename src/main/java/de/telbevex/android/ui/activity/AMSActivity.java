/*
 * Gives screens a settings store plus the location permission and tracking steps on top of
 * BaseActivity. turnOnLocation records the user's choice in the settings and then starts or stops
 * the tracking service. The service is started only when the permission check passes and is
 * stopped in every other case.
 */
package de.telbevex.android.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import de.telbevex.android.app2.view.common.BaseActivity;
import de.telbevex.android.manager.SettingsManager;
import de.telbevex.android.services.LocationService;

/** The base of the old version's screens: the app's BaseActivity with the settings and the location steps. */
public class AMSActivity extends BaseActivity {

	private static final String[] LOCATION_PERMISSIONS =
			{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

	public SettingsManager mSettingsManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate, so any code reached from the base onCreate already finds
		// the settings store set.
		mSettingsManager = new SettingsManager(this);
		super.onCreate(savedInstanceState);
	}

	public boolean isLocationPermissionsGranted() {
		return checkPermissions(false);
	}

	public void requestLocationPermissions(int requestCode) {
		ActivityCompat.requestPermissions(this, LOCATION_PERMISSIONS, requestCode);
	}

	/**
	 * Returns true as soon as either permission wants an explanation. It returns false only when
	 * neither does.
	 */
	public boolean shouldShowRequestPermissionRationaleForAnyLocationPermissions() {
		for (String permission : LOCATION_PERMISSIONS) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) return true;
		}
		return false;
	}

	/** LocationService follows the device's position while started; it needs the permissions. */
	public void startOrStopLocationTracking(boolean start) {
		Intent service = new Intent(this, LocationService.class);
		// A stop is sent whenever start is false or the permissions are missing, so asking to
		// start without permission stops a running service.
		if (start && isLocationPermissionsGranted()) startService(service);
		else stopService(service);
	}

	public void turnOnLocation(boolean on) {
		mSettingsManager.setLocationState(on);
		startOrStopLocationTracking(on);
	}
}
