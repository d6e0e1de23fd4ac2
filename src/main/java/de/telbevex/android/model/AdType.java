package de.telbevex.android.model;

/** The kind of ad banner: the station's web banner or a Google Ad Manager (DFP) slot. The order is the stored index. */
public enum AdType {
	DEFAULT, DFP;

	public int getValue() {
		return ordinal();
	}
}
