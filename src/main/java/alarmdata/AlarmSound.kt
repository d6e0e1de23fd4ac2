package alarmdata

import android.net.Uri

/** One alarm sound: the file under assets/ringtones, named by its base name. */
data class AlarmSound(val name: String, val file: String, val default: Boolean) {
    fun isDefault() = default

    fun uri(): Uri = Uri.parse("assets://ringtones/$file")
}
