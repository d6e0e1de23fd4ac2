/*
 * Draws a rounded, raised card that stacks a close button, an optional flag, the title, the
 * frequency and an open button from top to bottom. SpaceBetween spreads them over the whole size
 * the caller gives. Neither button does anything itself: they only call onClose or onOpen.
 */
package player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.telbevex.android.app2.R

/** The station card shown in the cover's place: its flag, title and frequency; close, or open it. */
@Composable
fun StationCoverContent(title: String, frequency: String, flag: String?, onClose: () -> Unit, onOpen: () -> Unit) =
    Surface(shape = RoundedCornerShape(10.dp), elevation = 5.dp) {
        Column(Modifier.fillMaxSize().padding(10.dp), verticalArrangement = Arrangement.SpaceBetween) {
            IconButton(onClick = onClose, modifier = Modifier.align(Alignment.End)) {
                Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.close))
            }
            // Without a flag this line is left out, and SpaceBetween spreads the four remaining
            // items.
            flag?.let { Text(it, fontSize = 13.sp) }
            Text(title, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text(frequency, fontSize = 15.sp)
            // Both buttons are aligned to the end edge.
            TextButton(onClick = onOpen, modifier = Modifier.align(Alignment.End)) { Text(stringResource(R.string.open)) }
        }
    }
