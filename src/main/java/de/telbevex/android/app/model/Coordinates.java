package de.telbevex.android.app.model;

import java.io.Serializable;

/**
 * A position in degrees (the "koordinaten" of a speed-camera report).
 */
public class Coordinates implements Serializable {

	double latitude;
	double longitude;

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
}
