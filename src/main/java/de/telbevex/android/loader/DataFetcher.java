/*
 * Runs network jobs for the traffic data one at a time on its own looper thread. Each public load
 * or send posts a job that fetches a backend document with HttpURLConnection and parses it. Loads
 * hand the result to the given callback on this worker thread, not the main thread. Reports are
 * filtered by parking region and, when a location is given, by distance before delivery. The
 * thread must be started before the first post, because the handler takes its looper.
 */
package de.telbevex.android.loader;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.SparseArray;

import de.telbevex.android.R;
import de.telbevex.android.app.model.IEvent;
import de.telbevex.android.app.model.Meldung;
import de.telbevex.android.app.model.ParkingInfo;
import de.telbevex.android.app.model.ParkingInfoHolder;
import de.telbevex.android.app.model.parser.AMSJsonDeserializer;
import de.telbevex.android.app.model.parser.XmlDeserializer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The old app's traffic backend client, one worker thread: loads the traffic reports (type 1, the
 * parking houses of the station's region only) and the speed cameras (type 2), and sends reports.
 * The backend's address is R.string.traffic_url, or the system property traffic.url.
 */
public class DataFetcher extends HandlerThread {

	/**
	 * Called on the worker thread. type is 1 for reports and 2 for speed cameras.
	 */
	public interface UpdateCallback {
		/** items is null when the load failed. */
		void updateComplete(int type, List<?> items);
	}

	private final Context context;
	private final int parkingInfoRes;
	private Handler handler;

	public DataFetcher(Context context, int parkingInfoRes) {
		super("DataFetcher");
		this.context = context;
		this.parkingInfoRes = parkingInfoRes;
	}

	private synchronized void post(Runnable job) {
		// The handler is made on the first post. getLooper waits until the started thread has its
		// looper and returns null if the thread was never started. synchronized stops two callers
		// from making two handlers.
		if (handler == null) handler = new Handler(getLooper());
		handler.post(job);
	}

	@Override
	public void interrupt() {
		// quit drops the jobs still queued; it does not stop one that is already running.
		quit();
		super.interrupt();
	}

	public void loadBlitzer(UpdateCallback callback) {
		post(() -> {
			List<IEvent> events = null;
			try {
				events = new XmlDeserializer().deserializeBlitz(fetch("blitzer.php", null)).getList();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// events stays null after any failure, which is how the callback learns of it.
			callback.updateComplete(2, events);
		});
	}

	/** With a location, reports further than km away are left out. */
	public void loadVerkehr(UpdateCallback callback, Location location, int km, Boolean background) {
		post(() -> {
			List<Meldung> meldungs = null;
			try {
				SparseArray<ParkingInfo> parking = regionParking();
				meldungs = new ArrayList<>();
				for (Meldung meldung : new AMSJsonDeserializer().deserializeVerkehr(fetch("verkehr.php?json=1", null)).getList()) {
					// A parking report is kept only when its id is in the region's parking list.
					// Another report with km 25 is kept when its distance is at most 25 000.
					if (meldung.isParkingType() && parking.get(meldung.id) == null) continue;
					if (location != null) {
						meldung.updateDistance(location);
						if (meldung.getDistance() > km * 1000) continue;
					}
					meldungs.add(meldung);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Resetting to null drops any reports collected before the failure, so the
				// callback gets all of them or null.
				meldungs = null;
			}
			callback.updateComplete(1, meldungs);
		});
	}

	/** Sends a report, its form fields already encoded. */
	public void sendMeldung(String meldung) {
		post(() -> {
			try {
				// The response is read and dropped. Failures are only printed, and no callback
				// reports them.
				fetch("iphone.php", meldung);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
	}

	private SparseArray<ParkingInfo> regionParking() throws Exception {
		ParkingInfoHolder holder = new ParkingInfoHolder();
		// The parking list is read again from the raw resource on every report load.
		try (InputStream in = context.getResources().openRawResource(parkingInfoRes)) {
			holder.fromJson(new JSONObject(new String(readAll(in), StandardCharsets.UTF_8)));
		}
		return holder.filterItemsByCurrentCity();
	}

	private String fetch(String document, String form) throws Exception {
		// The document name is appended to the base as is, so the base must end with a path
		// separator.
		String base = System.getProperty("traffic.url", context.getString(R.string.traffic_url));
		HttpURLConnection connection = (HttpURLConnection) new URL(base + document).openConnection();
		try {
			// With form data the request is a POST; without it, the connection keeps its default
			// GET.
			if (form != null) {
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				try (OutputStream out = connection.getOutputStream()) {
					out.write(form.getBytes(StandardCharsets.UTF_8));
				}
			}
			// getInputStream throws for an HTTP error status, so the job's catch treats it as a
			// failed load.
			try (InputStream in = connection.getInputStream()) {
				return new String(readAll(in), StandardCharsets.UTF_8);
			}
		} finally {
			connection.disconnect();
		}
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// Reads until read returns -1 at the end of the stream.
		for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
		return out.toByteArray();
	}
}
