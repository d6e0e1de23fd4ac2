/*
 * Holds shared SimpleDateFormat instances in the device's default locale for day.month.year with
 * 24-hour time, time alone, and date alone.
 */
package app.traffic

import java.text.SimpleDateFormat
import java.util.Locale

object DateFormats {

    val dateTimeFormat: SimpleDateFormat =
        SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())

    val timeFormat: SimpleDateFormat =
        SimpleDateFormat("HH:mm", Locale.getDefault())

    val dateFormat: SimpleDateFormat =
        SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
}
