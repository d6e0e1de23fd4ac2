/*
 * AsyncTask that turns a Location into an Address, downloads a square static map of it, stores
 * both through DBHelper.insertStandort, and then shows a centered custom toast. The constructor
 * prepares the toast and the map size on the creating thread. doInBackground does the geocoding,
 * HTTP request and database insert off the UI thread. onPostExecute swaps in a failure message
 * when no address came back. When the map download fails, null is passed as the image.
 */
package de.telbevex.android.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.HttpGet;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;

import de.telbevex.android.R;
import de.telbevex.android.database.DBHelper;

import java.io.IOException;
import java.util.List;

public class SaveStandortTask extends AsyncTask<Void, Void, Address> {

	public final Location location;
	public int mapWidth = 0;
	public int mapHeight = 0;

	public final Context context;
	public final String mapsApiKey;
	public final Toast toast;
	public TextView messageView;

	public SaveStandortTask(Context context, Location location) {
		this.context = context;
		this.toast = new Toast(context);
		this.toast.setGravity(Gravity.CENTER, 0, 0);
		this.toast.setDuration(Toast.LENGTH_SHORT);
		View view = View.inflate(this.context, R.layout.toast_standort, null);
		this.messageView = view.findViewById(R.id.message_success);
		this.messageView.setGravity(Gravity.CENTER_HORIZONTAL);

		toast.setView(view);

		// This converts 150 dp to pixels and truncates to int. At density 2.0 it gives 300, so the
		// requested map is 300x300.
		mapWidth = mapHeight = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 150, context.getResources().getDisplayMetrics());

		mapsApiKey = context.getString(R.string.google_maps_key);
		this.location = location;
	}

	@Override
	public Address doInBackground(Void... voids) {

		DBHelper dbHelper = new DBHelper(context);

		if (location != null) {
            Geocoder geocoder = new Geocoder(context);
            try {
                final List<Address> addresses = geocoder
                        .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                // No match, or a null list, yields null, so the toast shows the failure text and
                // nothing is stored.
                if (addresses == null || addresses.isEmpty()) {
                    return null;
                }
                Address address = addresses.get(0);
                // The map fetch runs on this same background thread. A failed fetch passes null as
                // the image bytes.
                dbHelper.insertStandort(address, fetchMapImage(address));

                return address;

            } catch (IOException e) {
                // Geocoder failures such as an unavailable service land here and fall through to
                // return null.
                Logger.e("Try get address for saving in standort table.", e);
            }
        }

        return null;
	}

    @Override
    public void onPostExecute(Address address) {
        super.onPostExecute(address);
        if (address == null) {
            messageView.setText(R.string.standort_konnte_nicht_gespeichert_werden);
        }

        // The toast is shown in both cases. On success it keeps the message text from the
        // toast_standort layout.
        toast.show();
    }

    public final byte[] fetchMapImage(Address address) {

		// %1$s and %2$s are reused for center and marker so the pin sits in the middle. %3$sx%4$s
		// gives a size such as "300x300".
		String url = String.format(
				"https://maps.google.com/staticmap?center=%1$s,%2$s&zoom=18&size=%3$sx%4$s&maptype=mobile&markers=%1$s,%2$s&key=%5$s",
				address.getLatitude(), address.getLongitude(), mapWidth, mapHeight, mapsApiKey);

		// the API key is left out of the log
		Logger.i("fetchMap url : " + url.replace("&key=" + mapsApiKey, ""));

		try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
			HttpGet request = new HttpGet(url);

			HttpResponse response = httpClient.execute(request);

			// An error answer (e.g. a bad key or exceeded quota) is no map image.
			if (response.getStatusLine().getStatusCode() != 200) {
				return null;
			}
			// The whole response body is read into memory as the image bytes.
			return Utils.readStreamBytes(response.getEntity().getContent());
		} catch (ClientProtocolException e) {
			Logger.e("fetchMapBmp() ClientProtocolException: ", e);
		} catch (IOException e) {
			Logger.e("fetchMapBmp() IOException: ", e);
		}

		// Reached only after a caught exception, so the caller receives null as the image.
		return null;
	}
}
