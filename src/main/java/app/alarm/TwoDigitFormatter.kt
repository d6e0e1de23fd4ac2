/*
 * Formats values as two digits, so 7 becomes "07" and 12 stays "12".
 */
package app.alarm

import android.widget.NumberPicker

internal class TwoDigitFormatter  : NumberPicker.Formatter {
    override fun format(value: Int): String {
        val tmpStr: String = value.toString()
        return if (value < 10) "0$tmpStr" else tmpStr
    }
}
