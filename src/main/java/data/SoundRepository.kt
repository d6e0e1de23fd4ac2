package data

import alarmdata.AlarmSound
import android.content.Context
import de.telbevex.android.app2.R

/** The alarm sounds: the files under assets/ringtones; the default one is named alarm_clock_default_ringtone. */
class SoundRepository(private val context: Context) {
    fun loadSounds(): List<AlarmSound> {
        val defaultName = context.getString(R.string.alarm_clock_default_ringtone)
        return context.assets.list("ringtones").orEmpty().sorted().map { file ->
            val name = file.substringBeforeLast('.')
            AlarmSound(name, file, name.equals(defaultName, ignoreCase = true))
        }
    }
}
