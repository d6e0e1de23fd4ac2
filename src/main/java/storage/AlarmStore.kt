package storage

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import de.telbevex.android.app.alarmclock.AlarmRepository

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
 * have a snow_alarm_type above 0; the app no longer rings them and cleanUp removes them. A change
 * of the alarms schedules the next one (AlarmRepository); time is when a one-time alarm is due.
 */
class AlarmStore(private val context: Context) : SQLiteOpenHelper(context.applicationContext, "alarms.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) = db.execSQL(
        "CREATE TABLE alarms (_id INTEGER PRIMARY KEY AUTOINCREMENT, hour INTEGER NOT NULL, minutes INTEGER NOT NULL, " +
            "daysofweek INTEGER NOT NULL DEFAULT 0, enabled INTEGER NOT NULL DEFAULT 0, vibrate INTEGER NOT NULL DEFAULT 1, " +
            "message TEXT NOT NULL DEFAULT '', alert TEXT, snow_alarm_type INTEGER NOT NULL DEFAULT 0, time INTEGER NOT NULL DEFAULT 0)"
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
        writableDatabase.update("alarms", ContentValues().apply { put("enabled", enabled); put("time", 0) }, "_id = ?", arrayOf(id.toString()))
        AlarmRepository.updateNextAlarm(context, false)
    }

    /** A new alarm, switched off, at this time; returns its id. */
    fun insert(hours: Int, minutes: Int): Long =
        writableDatabase.insert("alarms", null, ContentValues().apply { put("hour", hours); put("minutes", minutes) })

    /** Writes the alarm under [id], replacing what was stored there. */
    fun save(id: Int, enabled: Boolean, hours: Int, minutes: Int, label: String, vibrate: Boolean, ringtoneUri: String?, days: Int) {
        val values = ContentValues().apply {
            put("_id", id); put("enabled", enabled); put("hour", hours); put("minutes", minutes)
            put("message", label); put("vibrate", vibrate); put("alert", ringtoneUri); put("daysofweek", days)
        }
        writableDatabase.insertWithOnConflict("alarms", null, values, SQLiteDatabase.CONFLICT_REPLACE)
        AlarmRepository.updateNextAlarm(context, false)
    }

    fun delete(id: Int) {
        writableDatabase.delete("alarms", "_id = ?", arrayOf(id.toString()))
        AlarmRepository.updateNextAlarm(context, false)
    }

    /** Deletes the snow and ice alarms. */
    fun cleanUp() {
        writableDatabase.delete("alarms", "snow_alarm_type > 0", null)
        AlarmRepository.updateNextAlarm(context, false)
    }
}
