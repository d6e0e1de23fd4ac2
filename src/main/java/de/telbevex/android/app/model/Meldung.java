package de.telbevex.android.app.model;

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
	/** free places and capacity */
	public Integer frei;
	public Integer kap;
	/** 1 full, 2 almost full, 3 free */
	public Integer parkingStatus;

	/** set by the app, not read from the feeds */
	private transient float distance;
	private transient Date entered;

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
}
