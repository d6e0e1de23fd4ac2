package app.alarm

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.R
import app.tracking.ScreenTracker
import app.ui.BasicTopBar

/**
 * @param alarmDescription Description of the Alarm
 * @param onDescriptionChange Called when changes are made to the Text
 * @param onBack Navigate One Back in the ScreenList
 */
@Composable
fun AlarmDescriptionScreen(alarmDescription: String, onDescriptionChange: (String) -> Unit, onBack: () -> Unit) {
    // Once when the screen appears, not on each recomposition (each text change).
    LaunchedEffect(Unit) { ScreenTracker.track("Wecker-Beschreibung") }

    // Pads the content away from the status and navigation bars.
    Scaffold(
        contentWindowInsets = WindowInsets.systemBars,
        topBar = { BasicTopBar(R.string.txt_back, false, onClose = onBack) }
    ) { innerPadding ->
        Box(Modifier.padding(innerPadding)) {
            // Shows only alarmDescription, so typed text appears only once the caller passes the
            // new value back. maxLines limits visible lines, not length.
            TextField(
                value = alarmDescription,
                onValueChange = onDescriptionChange,
                modifier = Modifier
                    .padding(20.dp)
                    .fillMaxWidth(),
                label = { Text("Beschreibung") },
                maxLines = 3,
            )
        }
    }
}
