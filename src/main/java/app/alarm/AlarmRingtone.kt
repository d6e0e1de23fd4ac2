/*
 * Holds one AlarmSound as a ringtone value, with data-class equality and copy.
 */
package app.alarm

import alarmdata.AlarmSound

data class AlarmRingtone (
    val ringtone: AlarmSound
)
