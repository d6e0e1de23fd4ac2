package de.telbevex.android.app2.view.alarm

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import app.alarm.AlarmViewModel
import app.alarm.AlarmScreen
import kotlinx.collections.immutable.toImmutableList
import player.MiniPlayerHeight
import player.collapsedHeight
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

private val timeFormatter = DateTimeFormatter.ofPattern("HH:mm")

@Composable
fun AlarmScreenWithState(
    alarmsViewModel: AlarmViewModel,
    requestPhoneStatePermission: () -> Unit,
) {
    val context = LocalContext.current
    val time = trackHourAndMinute()

    // The constant key means each effect runs once, on first composition.
    LaunchedEffect(true) {
        val readPhonePermissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
        if (readPhonePermissionCheck != PackageManager.PERMISSION_GRANTED)
            requestPhoneStatePermission()
    }

    LaunchedEffect(true) {
        // Empty action: this only shows the permission prompt when the screen is entered without
        // the permission.
        context.checkExactAlarmPermissionsAndDo {}
    }

    AlarmScreen(
        MiniPlayerHeight + collapsedHeight,
        alarmsViewModel.getAlarms().toImmutableList(),
        time.value,
        { context.startActivity(AlarmDetailsActivity.newIntent(context)) },
        { alarm -> context.startActivity(AlarmDetailsActivity.newIntent(context, alarm.id)) },
        { alarm ->
            context.checkExactAlarmPermissionsAndDo {
                // Runs only when exact alarms can be scheduled. Otherwise the dialog appears and
                // the alarm stays as it was.
                alarmsViewModel.toggleAlarm(alarm)
            }
        },
    )
}

@Composable
fun trackHourAndMinute(): State<String> {
    // Seeded now so the first frame shows the current time before the effect starts.
    val time = remember { mutableStateOf(timeFormatter.format(LocalTime.now())) }

    LaunchedEffect(true) {
        // -1 never equals a minute value (0–59), so the first pass always writes.
        var lastMinute = -1

        while (isActive) {
            val currentTime = LocalTime.now()
            // The clock is polled every second, but state is written only when the minute changes,
            // so recomposition happens at most once a minute. The label can lag by up to about 1
            // s, e.g. a check at 09:59:59.6 updates on the next check at 10:00:00.6.
            if (lastMinute != currentTime.minute) {
                lastMinute = currentTime.minute
                time.value = timeFormatter.format(currentTime)
            }
            delay(1_000)
        }
    }

    return time
}

@Suppress("unused")
@Composable
fun tickSeconds(): State<Int> {
    val seconds = remember { mutableStateOf(LocalTime.now().second) }

    LaunchedEffect(true) {
        seconds.value = LocalTime.now().second
        while (isActive) {
            delay(1_000)
            // Counts up without wrapping, so a start at 58 reads 61 three ticks later.
            seconds.value++
        }
    }

    return seconds
}
