/*
 * A plain hour and minute pair; equality compares both fields, and no range is checked.
 */
package app.alarm

data class AlarmTime(val hours: Int, val minutes: Int) {

}
