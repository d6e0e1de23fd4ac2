/*
 * Lays out a label and a switch in one vertically centred row. The switch only reports taps
 * through onCheckedChange, so the caller must update checked for the switch to move.
 */
package settings

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Switch
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** A line of text with a switch after it. */
@Composable
fun SettingItemSwitch(modifier: Modifier, text: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        Text(text, Modifier.padding(end = 10.dp))
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}
