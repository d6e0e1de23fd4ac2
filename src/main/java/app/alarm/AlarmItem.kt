/*
 * One alarm row for the UI: its stored time, the HH:mm text, its weekdays and its enabled flag.
 */
package app.alarm

data class AlarmItem(
    val id: Int,
    val hours: Int,
    val minutes: Int,
    val time: String,
    val description: String,
    val daysEnabled: List<AlarmWeekday>,
    val isEnabled: Boolean
)
