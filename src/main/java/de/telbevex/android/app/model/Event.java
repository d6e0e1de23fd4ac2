/*
 * Event holds one speed-camera report as Gson reads it, with the German feed keys mapped onto
 * English fields. It also derives two values from the lastSeen text: a parsed Date and a flag for
 * whether that date falls on the current day. The static initLastSeenDate works on any IEvent, and
 * both getLastSeenDate and isToday re-run it on every call, so both values always follow the
 * current lastSeen and the current clock.
 */
package de.telbevex.android.app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A speed-camera (Blitzer) report. The element names of the XML feed are the same German keys as
 * in the JSON feed (EventJson).
 */
public class Event implements IEvent, Serializable {

	/** The form of "letztgesehen" in both feeds. */
	private static final String LAST_SEEN_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private int id;
	private String sender;
	private String categoryName;
	@SerializedName("sonstiges")
	private String other;
	@SerializedName("strasse")
	private String road;
	@SerializedName("ort")
	private String location;
	@SerializedName("koordinaten")
	private Coordinates coordinates;
	@SerializedName("richtung")
	private String direction;
	private int distance;
	@SerializedName("art")
	private String type;
	@SerializedName("erstellt")
	private String created;
	@SerializedName("letztgesehen")
	private String lastSeen;
	@SerializedName("tempolimit")
	private int speed;
	/**
	 * Filled from lastSeen by initLastSeenDate, and kept when a later lastSeen cannot be parsed.
	 */
	private Date lastSeenDate;
	private boolean isUpdate;
	private boolean isNew;
	/**
	 * Holds a valid value only after initLastSeenDate has run; isToday runs it first.
	 */
	private boolean isToday;
	private boolean isActive;
	private boolean isCategoryType;

	/**
	 * Reads lastSeen into lastSeenDate and sets today when that date is today. Without a readable
	 * lastSeen the date set before stays.
	 */
	public static void initLastSeenDate(IEvent event) {
		// Null or empty lastSeen skips parsing, but the today flag below is still recomputed from
		// whatever date was set before.
		String lastSeen = event.getLastSeen();
		if (lastSeen != null && !lastSeen.isEmpty()) {
			try {
				// A new formatter is built on each call, so no SimpleDateFormat state is shared
				// between calls. Parsing is lenient by default, so an out-of-range field rolls
				// over instead of failing.
				event.setLastSeenDate(new SimpleDateFormat(LAST_SEEN_FORMAT, Locale.GERMANY).parse(lastSeen));
			} catch (ParseException e) {
				// an unreadable date keeps the one set before
			}
		}
		// Reads through the internal getter, because getLastSeenDate would call back into this
		// method and recurse without end.
		Date date = event.getLastSeenDateInternal();
		SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.GERMANY);
		// Only the calendar day in the default time zone is compared: 00:10 and 23:50 on the same
		// day both format to the same yyyyMMdd string, so the flag is true for either.
		event.setToday(date != null && day.format(date).equals(day.format(new Date())));
	}

	@Override
	public Date getLastSeenDate() {
		// Re-parses on each call, so a lastSeen changed through setLastSeen is seen here.
		initLastSeenDate(this);
		return lastSeenDate;
	}

	@Override
	public Date getLastSeenDateInternal() {
		return lastSeenDate;
	}

	@Override
	public void setLastSeenDate(Date lastSeenDate) {
		this.lastSeenDate = lastSeenDate;
	}

	@Override
	public boolean isToday() {
		// Recomputed each time, so the flag turns false once midnight passes.
		initLastSeenDate(this);
		return isToday;
	}

	@Override
	public void setToday(boolean isToday) {
		this.isToday = isToday;
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public void setId(int value) {
		this.id = value;
	}

	@Override
	public String getSender() {
		return sender;
	}

	@Override
	public void setSender(String value) {
		this.sender = value;
	}

	@Override
	public String getCategoryName() {
		return categoryName;
	}

	@Override
	public void setCategoryName(String value) {
		this.categoryName = value;
	}

	@Override
	public String getOther() {
		return other;
	}

	@Override
	public void setOther(String value) {
		this.other = value;
	}

	@Override
	public String getRoad() {
		return road;
	}

	@Override
	public void setRoad(String value) {
		this.road = value;
	}

	@Override
	public String getLocation() {
		return location;
	}

	@Override
	public void setLocation(String value) {
		this.location = value;
	}

	@Override
	public Coordinates getCoordinates() {
		return coordinates;
	}

	@Override
	public void setCoordinates(Coordinates value) {
		this.coordinates = value;
	}

	@Override
	public String getDirection() {
		return direction;
	}

	@Override
	public void setDirection(String value) {
		this.direction = value;
	}

	@Override
	public int getDistance() {
		return distance;
	}

	@Override
	public void setDistance(int value) {
		this.distance = value;
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public void setType(String value) {
		this.type = value;
	}

	@Override
	public String getCreated() {
		return created;
	}

	@Override
	public void setCreated(String value) {
		this.created = value;
	}

	@Override
	public String getLastSeen() {
		return lastSeen;
	}

	@Override
	public void setLastSeen(String value) {
		this.lastSeen = value;
	}

	@Override
	public int getSpeed() {
		return speed;
	}

	@Override
	public void setSpeed(int value) {
		this.speed = value;
	}

	@Override
	public boolean isUpdate() {
		return isUpdate;
	}

	@Override
	public void setUpdate(boolean value) {
		this.isUpdate = value;
	}

	@Override
	public boolean isNew() {
		return isNew;
	}

	@Override
	public void setNew(boolean value) {
		this.isNew = value;
	}

	@Override
	public boolean isActive() {
		return isActive;
	}

	@Override
	public void setActive(boolean value) {
		this.isActive = value;
	}

	@Override
	public boolean isCategoryType() {
		return isCategoryType;
	}

	@Override
	public void setCategoryType(boolean value) {
		this.isCategoryType = value;
	}
}
