/*
 * Declares one accessor set for speed-camera reports, so code can hold a report from either feed
 * as an IEvent. EventHolder exposes its List<Event> through this type.
 */
package de.telbevex.android.app.model;

import java.util.Date;

/**
 * A speed-camera (Blitzer) report, as read from the JSON or the XML feed.
 */
public interface IEvent {
	String getCategoryName();
	Coordinates getCoordinates();
	String getCreated();
	String getDirection();
	int getDistance();
	int getId();
	String getLastSeen();
	Date getLastSeenDate();
	/**
	 * Unlike getLastSeenDate, this returns the stored date without re-parsing lastSeen or touching
	 * the today flag, so the parse code can call it.
	 */
	Date getLastSeenDateInternal();
	String getLocation();
	String getOther();
	String getRoad();
	String getSender();
	int getSpeed();
	String getType();
	boolean isActive();
	boolean isCategoryType();
	boolean isNew();
	boolean isToday();
	boolean isUpdate();
	void setActive(boolean value);
	void setCategoryName(String value);
	void setCategoryType(boolean value);
	void setCoordinates(Coordinates value);
	void setCreated(String value);
	void setDirection(String value);
	void setDistance(int distance);
	void setId(int value);
	void setLastSeen(String lastSeen);
	void setLastSeenDate(Date lastSeenDate);
	void setLocation(String value);
	void setNew(boolean isNew);
	void setOther(String other);
	void setRoad(String value);
	void setSender(String value);
	void setSpeed(int speed);
	void setToday(boolean isToday);
	void setType(String type);
	void setUpdate(boolean isUpdate);
}
