/*
 * Gson target for one event object whose fields are read back through the IEvent getters and
 * setters. Gson fills the fields from the JSON keys named in SerializedName, or from the field
 * names where there is no annotation. Many accessors go through attributes, which points at this
 * same object, so they reach the same fields as the direct ones. getLastSeenDate and isToday both
 * run Event.initLastSeenDate(this) before returning their field; getLastSeenDateInternal and the
 * setters touch the fields alone.
 */
package de.telbevex.android.app.model.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import de.telbevex.android.app.model.Coordinates;
import de.telbevex.android.app.model.Event;
import de.telbevex.android.app.model.IEvent;

import java.util.Date;

public class EventJson implements IEvent{
	
	@SerializedName("sonstiges")
	String other;
	
	@SerializedName("strasse")
	String road;
	
	@SerializedName("ort")
	String location;
	
	
	@SerializedName("koordinaten")
	Coordinates coordinates;
	
	@SerializedName("latitude")
	double latitude;
	
	@SerializedName("longitude")
	double longitude;
	
	@SerializedName("richtung")
	String direction;
	
	@SerializedName("distance")
	int distance; 
	
	@SerializedName("art")
	String type;
	
	@SerializedName("erstellt")
	String created;
	
	@SerializedName("letztgesehen")
	String lastSeen;
	
	@SerializedName("tempolimit")
	int speed;
	
	/**
	 * With no annotation, Gson binds id, sender, categoryName and the date and flag fields below
	 * by their field names.
	 */
	int id;
	
	String sender;
	
	String categoryName;
	
	@Expose(deserialize=false)
	transient EventJson attributes = this;
	Date lastSeenDate;
	boolean isUpdate;
	
	boolean isNew;
	boolean isToday;
	
	boolean isActive;
	boolean isCategoryType;

	public EventJson(){}
	
	@Override
	public String getCategoryName() {
		return categoryName;
	}

	@Override
	public Coordinates getCoordinates() {
		return coordinates;
	}

	@Override
	public String getCreated() {
		return attributes.created;
	}

	@Override
	public String getDirection() {
		return attributes.direction;
	}

	@Override
	public int getDistance() {
		return distance;
	}

	@Override
	public int getId() {
		return attributes.id;
	}

	@Override
	public String getLastSeen() {
		return attributes.lastSeen;
	}

	@Override
	public Date getLastSeenDate() {
		// Runs Event.initLastSeenDate on this object first. getLastSeenDateInternal skips that
		// step and returns the field as stored.
		Event.initLastSeenDate(this);
		return lastSeenDate;
	}
	
	@Override
	public Date getLastSeenDateInternal() {
		// Returns the stored value without the Event.initLastSeenDate step, so it holds whatever
		// was last set.
		return lastSeenDate;
	}

	@Override
	public String getLocation() {
		return attributes.location;
	}

	@Override
	public String getOther() {
		return attributes.other;
	}

	@Override
	public String getRoad() {
		return attributes.road;
	}

	@Override
	public String getSender() {
		return attributes.sender;
	}

	@Override
	public int getSpeed() {
		return speed;
	}

	@Override
	public String getType() {
		return attributes.type;
	}

	@Override
	public boolean isActive() {
		return isActive;
	}

	@Override
	public boolean isCategoryType() {
		return isCategoryType;
	}

	@Override
	public boolean isNew() {
		return isNew;
	}

	@Override
	public boolean isToday() {
		// Runs the same Event.initLastSeenDate step as getLastSeenDate before reading the flag.
		Event.initLastSeenDate(this);
		return isToday;
	}

	@Override
	public boolean isUpdate() {
		return isUpdate;
	}

	@Override
	public void setActive(boolean value) {
		this.isActive = value;
	}

	@Override
	public void setCategoryName(String value) {
		this.categoryName = value;
	}

	@Override
	public void setCategoryType(boolean value) {
		this.isCategoryType = value;
	}

	@Override
	public void setCoordinates(Coordinates value) {
		this.coordinates = value;
	}

	@Override
	public void setCreated(String value) {
		// Writes through attributes, which is this same object, so getCreated sees the new value
		// at once.
		attributes.created = value;
	}

	@Override
	public void setDirection(String value) {
		attributes.direction = value;
	}

	@Override
	public void setDistance(int distance) {
		this.distance = distance;
	}

	@Override
	public void setId(int value) {
		attributes.id = value;
	}

	@Override
	public void setLastSeen(String lastSeen) {
		attributes.lastSeen = lastSeen;
	}

	@Override
	public void setLastSeenDate(Date lastSeenDate) {
		this.lastSeenDate = lastSeenDate;
	}

	@Override
	public void setLocation(String value) {
		attributes.location = value;
	}

	@Override
	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}

	@Override
	public void setOther(String other) {
		attributes.other = other;
	}

	@Override
	public void setRoad(String value) {
		attributes.road = value;
	}

	@Override
	public void setSender(String value) {
		attributes.sender = value;
	}

	@Override
	public void setSpeed(int speed) {
		this.speed = speed;
	}

	@Override
	public void setToday(boolean isToday) {
		this.isToday = isToday;
	}

	@Override
	public void setType(String type) {
		attributes.type = type;
	}

	@Override
	public void setUpdate(boolean isUpdate) {
		this.isUpdate = isUpdate;
	}
}
