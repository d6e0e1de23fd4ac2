/*
 * Lets the user report snow and ice where they are. The dialog shows two spinners whose positions
 * become the levels; OK passes them to send, and Cancel does nothing. send reads the last GPS
 * position, shows a toast and stops if none is known, and otherwise posts the device id,
 * coordinates and levels to the report URL asynchronously, with a toast for success or failure.
 */
package de.telbevex.android.snowalarm;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import de.telbevex.android.R;
import de.telbevex.android.utils.RadioRestClient;
import de.telbevex.android.utils.Utils;

/**
 * The snow and ice report that SnowAlarmService's report list is made of: the user rates snow and
 * ice where they are (0 none, 1 a little, 2 much), sent with the device's last known position.
 */
public class SnowAlarmDialogFragment extends DialogFragment {

	public static SnowAlarmDialogFragment newInstance(boolean cancelable) {
		SnowAlarmDialogFragment fragment = new SnowAlarmDialogFragment();
		// A non-cancelable dialog closes only through its buttons.
		fragment.setCancelable(cancelable);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Inflated without a parent, since AlertDialog attaches it through setView.
		View view = View.inflate(requireContext(), R.layout.dialog_snow_report, null);
		// The spinner positions are the levels sent, so the spinner entries must stay in order: 0
		// none, 1 a little, 2 much.
		return new AlertDialog.Builder(requireContext())
				.setTitle(R.string.snow_report_title)
				.setView(view)
				.setPositiveButton(R.string.ok, (dialog, which) -> send(
						((Spinner) view.findViewById(R.id.snow_level)).getSelectedItemPosition(),
						((Spinner) view.findViewById(R.id.ice_level)).getSelectedItemPosition()))
				.setNegativeButton(R.string.cancel, null)
				.create();
	}

	private void send(int snow, int ice) {
		// The application context outlives the dialog, so the toasts in the HTTP callbacks still
		// have a context after it is gone.
		Context context = requireContext().getApplicationContext();
		Location location = null;
		// Without the permission the location stays null and the user gets the GPS toast instead
		// of a SecurityException.
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			// Only the cached GPS fix is used; it can be null even with the permission when GPS
			// has not had a fix yet.
			location = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}
		// A missing position ends the report here, since the server gets coordinates with every
		// report.
		if (location == null) {
			Toast.makeText(context, R.string.melden_GPS_deactivated, Toast.LENGTH_LONG).show();
			return;
		}
		RequestParams params = new RequestParams();
		// Every value is sent as a string; the levels are the plain spinner indices, for example
		// "2" for much.
		params.put("DeviceId", Utils.Installation.id(context));
		params.put("latitude", String.valueOf(location.getLatitude()));
		params.put("longitude", String.valueOf(location.getLongitude()));
		params.put("snow", String.valueOf(snow));
		params.put("ice", String.valueOf(ice));
		// Returns at once; one of the two handlers runs when the request ends.
		RadioRestClient.post(context.getString(R.string.snow_report_url), params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				Toast.makeText(context, R.string.dlg_meldung_sent, Toast.LENGTH_LONG).show();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// Shown for both a network failure and an error status from the server.
				Toast.makeText(context, R.string.verbindung_fehlgeschlagen_bitte, Toast.LENGTH_LONG).show();
			}
		});
	}
}
