package de.telbevex.android.app.model;

import android.location.Location;

import de.telbevex.android.R;

import java.io.Serializable;
import java.util.Date;

/**
 * A traffic report (Verkehr) or, for the types "Parkplatz mit Dach" and "Parken ohne Dach", a
 * parking house with its free places. Field names are the keys of the JSON feed and the element
 * names of the XML feed.
 */
public class Meldung implements Serializable {

	public int id;
	public String type;
	public String road;
	public String direction;
	public String text;
	/** last day of the report, "dd.MM.yyyy" */
	public String dateTo;
	public double latitude;
	public double longitude;

	// parking houses
	public String name;
	public String street;
	public String house_no;
	public String zipcode;
	public String city;
	public String houseno_description;
	public String working_time;
	public String fees;
	public String parking_description;
	public String currency;
	/** free places and capacity */
	public Integer frei;
	public Integer kap;
	/** 1 full, 2 almost full, 3 free */
	public Integer parkingStatus;

	/** set by the app, not read from the feeds */
	private transient float distance;
	private transient Date entered;
	private transient boolean notificationShown;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getRoad() {
		return road;
	}

	public String getDirection() {
		return direction;
	}

	public String getText() {
		return text;
	}

	public String getDateTo() {
		return dateTo;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setDistance(float distance) {
		this.distance = distance;
	}

	public Date getEntered() {
		return entered;
	}

	public void setEntered(Date entered) {
		this.entered = entered;
	}

	/**
	 * @return "196 von 527 frei", or "" when the feed gave no numbers
	 */
	public String getParkingStatusString() {
		if (frei == null || kap == null) return "";
		return frei + " von " + kap + " frei";
	}

	// the old app's traffic list and notifications

	/** A report this close (m) may be notified. */
	private static final float NOTIFICATION_DISTANCE = 10000;

	public float getDistance() {
		return distance;
	}

	/** The distance in metres from the location to the report. */
	public void updateDistance(Location location) {
		float[] results = new float[1];
		Location.distanceBetween(location.getLatitude(), location.getLongitude(), latitude, longitude, results);
		distance = results[0];
	}

	public boolean isParkingType() {
		return "Parkplatz mit Dach".equals(type) || "Parken ohne Dach".equals(type);
	}

	/** Reports near the device, not parking houses, may be notified. */
	public boolean canWeShowNotification() {
		return !isParkingType() && distance <= NOTIFICATION_DISTANCE;
	}

	public boolean isNotificationShown() {
		return notificationShown;
	}

	public void setNotificationShown(boolean notificationShown) {
		this.notificationShown = notificationShown;
	}

	/** The type as shown: "stau" gives "Stau". */
	public String getTypeString() {
		return type == null || type.isEmpty() ? "" : Character.toUpperCase(type.charAt(0)) + type.substring(1);
	}

	public static int getTypeIcon(String type) {
		if ("Blitzer".equalsIgnoreCase(type)) return R.drawable.blitzer;
		if ("Parkplatz mit Dach".equals(type) || "Parken ohne Dach".equals(type)) return R.drawable.parken;
		return R.drawable.verkehr;
	}
}
