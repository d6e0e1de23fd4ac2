package de.telbevex.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Address;
import android.location.Location;

import com.google.gson.Gson;

import de.telbevex.android.app.model.Event;
import de.telbevex.android.app.model.IEvent;
import de.telbevex.android.app.model.Meldung;
import de.telbevex.android.manager.SettingsManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The old app's traffic data on the device: the last traffic reports (with when they were first seen,
 * their distance and whether they were notified), the last speed cameras, and saved locations.
 */
public class DBHelper extends SQLiteOpenHelper {

	private final Gson gson = new Gson();
	private final SettingsManager settingsManager;

	public DBHelper(Context context) {
		super(context, "ams_data.db", null, 1);
		settingsManager = new SettingsManager(context);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE meldung (id INTEGER PRIMARY KEY, json TEXT NOT NULL, entered INTEGER, distance REAL, notification_shown INTEGER)");
		db.execSQL("CREATE TABLE event (id INTEGER PRIMARY KEY, json TEXT NOT NULL)");
		db.execSQL("CREATE TABLE standort (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT, map BLOB, time INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	private Map<Integer, Meldung> readMeldungs() {
		Map<Integer, Meldung> meldungs = new HashMap<>();
		try (Cursor c = getReadableDatabase().query("meldung", new String[]{"json", "entered", "distance", "notification_shown"}, null, null, null, null, null)) {
			while (c.moveToNext()) {
				Meldung meldung = gson.fromJson(c.getString(0), Meldung.class);
				meldung.setEntered(new Date(c.getLong(1)));
				meldung.setDistance(c.getFloat(2));
				meldung.setNotificationShown(c.getInt(3) != 0);
				meldungs.put(meldung.id, meldung);
			}
		}
		return meldungs;
	}

	private ContentValues values(Meldung meldung) {
		ContentValues values = new ContentValues();
		values.put("id", meldung.id);
		values.put("json", gson.toJson(meldung));
		values.put("entered", meldung.getEntered() == null ? System.currentTimeMillis() : meldung.getEntered().getTime());
		values.put("distance", meldung.getDistance());
		values.put("notification_shown", meldung.isNotificationShown());
		return values;
	}

	/**
	 * The stored reports. With a location: their distances, only those within the set radius, nearest
	 * first. Parking houses are left out when the parking filter (R.array.parken_array) is 1.
	 */
	public synchronized List<Meldung> getMeldungsByLocation(Location location) {
		List<Meldung> result = new ArrayList<>();
		int radius = settingsManager.getUmkreisKM() * 1000;
		for (Meldung meldung : readMeldungs().values()) {
			if (meldung.isParkingType() && settingsManager.getParkingFilter() == 1) continue;
			if (location != null) {
				meldung.updateDistance(location);
				if (meldung.getDistance() > radius) continue;
			}
			result.add(meldung);
		}
		if (location != null) result.sort((a, b) -> Float.compare(a.getDistance(), b.getDistance()));
		return result;
	}

	/** Replaces the stored reports by these; a report seen before keeps when it was first seen and whether it was notified. */
	public synchronized void synchronizeMeldung(List<Meldung> meldungs) {
		Map<Integer, Meldung> known = readMeldungs();
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			db.delete("meldung", null, null);
			for (Meldung meldung : meldungs) {
				Meldung before = known.get(meldung.id);
				meldung.setEntered(before != null ? before.getEntered() : new Date());
				meldung.setNotificationShown(before != null && before.isNotificationShown());
				db.insert("meldung", null, values(meldung));
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/** Replaces the stored speed cameras by these, marking each as new or, when it changed, updated; returns them. */
	public synchronized List<Event> synchronizeEvents(List<Event> events) {
		Map<Integer, String> known = new HashMap<>();
		try (Cursor c = getReadableDatabase().query("event", new String[]{"id", "json"}, null, null, null, null, null)) {
			while (c.moveToNext()) known.put(c.getInt(0), c.getString(1));
		}
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			db.delete("event", null, null);
			for (Event event : events) {
				String before = known.get(event.getId());
				event.setNew(before == null);
				event.setUpdate(before != null && !before.equals(gson.toJson(event)));
				ContentValues values = new ContentValues();
				values.put("id", event.getId());
				values.put("json", gson.toJson(event));
				db.insert("event", null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return events;
	}

	/** Stores one report; a new one counts as first seen now. */
	public synchronized void insertOrUpdateMeldung(Meldung meldung, boolean isNew) {
		if (isNew) meldung.setEntered(new Date());
		getWritableDatabase().insertWithOnConflict("meldung", null, values(meldung), SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** Stores one speed camera with its new mark. */
	public synchronized void insertOrUpdateEvent(IEvent event, boolean isNew) {
		event.setNew(isNew);
		ContentValues values = new ContentValues();
		values.put("id", event.getId());
		values.put("json", gson.toJson(event));
		getWritableDatabase().insertWithOnConflict("event", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** Stores the reports' distances and notified marks. */
	public synchronized void synchronizeDistance(List<Meldung> meldungs) {
		SQLiteDatabase db = getWritableDatabase();
		for (Meldung meldung : meldungs) {
			ContentValues values = new ContentValues();
			values.put("distance", meldung.getDistance());
			values.put("notification_shown", meldung.isNotificationShown());
			db.update("meldung", values, "id = ?", new String[]{String.valueOf(meldung.id)});
		}
	}

	/** Saves a location: its address and a map image. */
	public synchronized void insertStandort(Address address, byte[] map) {
		ContentValues values = new ContentValues();
		values.put("address", address.getAddressLine(0));
		values.put("map", map);
		values.put("time", System.currentTimeMillis());
		getWritableDatabase().insert("standort", null, values);
	}
}
