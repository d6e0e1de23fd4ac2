package storage

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** One stored alarm; days is the weekday bit mask (bit 0 = Monday ... bit 6 = Sunday). */
data class StoredAlarm(
    val alarmId: Int,
    val hours: Int,
    val minutes: Int,
    val label: String,
    val daysOfWeek: Int,
    val enabled: Boolean,
    val vibrate: Boolean,
    val ringtoneUri: String?,
)

/**
 * The alarms on this device (SQLite table `alarms`). Alarms of the old app's snow and ice warning
 * have a snow_alarm_type above 0; the app no longer rings them and cleanUp removes them.
 */
class AlarmStore(context: Context) : SQLiteOpenHelper(context.applicationContext, "alarms.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) = db.execSQL(
        "CREATE TABLE alarms (_id INTEGER PRIMARY KEY AUTOINCREMENT, hour INTEGER NOT NULL, minutes INTEGER NOT NULL, " +
            "daysofweek INTEGER NOT NULL DEFAULT 0, enabled INTEGER NOT NULL DEFAULT 0, vibrate INTEGER NOT NULL DEFAULT 1, " +
            "message TEXT NOT NULL DEFAULT '', alert TEXT, snow_alarm_type INTEGER NOT NULL DEFAULT 0)"
    )

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    fun loadAll(): List<StoredAlarm> = readableDatabase.query(
        "alarms", arrayOf("_id", "hour", "minutes", "message", "daysofweek", "enabled", "vibrate", "alert"),
        null, null, null, null, "hour, minutes"
    ).use { c ->
        generateSequence { if (c.moveToNext()) c else null }.map {
            StoredAlarm(it.getInt(0), it.getInt(1), it.getInt(2), it.getString(3), it.getInt(4), it.getInt(5) != 0, it.getInt(6) != 0, it.getString(7))
        }.toList()
    }

    fun setEnabled(id: Int, enabled: Boolean) {
        writableDatabase.update("alarms", ContentValues().apply { put("enabled", enabled) }, "_id = ?", arrayOf(id.toString()))
    }

    /** Writes the alarm under [id], replacing what was stored there. */
    fun save(id: Int, enabled: Boolean, hours: Int, minutes: Int, label: String, vibrate: Boolean, ringtoneUri: String?, days: Int) {
        val values = ContentValues().apply {
            put("_id", id); put("enabled", enabled); put("hour", hours); put("minutes", minutes)
            put("message", label); put("vibrate", vibrate); put("alert", ringtoneUri); put("daysofweek", days)
        }
        writableDatabase.insertWithOnConflict("alarms", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun delete(id: Int) {
        writableDatabase.delete("alarms", "_id = ?", arrayOf(id.toString()))
    }

    /** Deletes the snow and ice alarms. */
    fun cleanUp() {
        writableDatabase.delete("alarms", "snow_alarm_type > 0", null)
    }
}
