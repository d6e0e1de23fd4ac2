/*
 * Holds ready-made Compose content lambdas for the alarm popup: the text for a dismiss button and
 * an outlined "done" button, a white hint text for an animated-visibility slot, and four sample
 * AlarmPopupScreen setups. The samples use the same alarm time and no-op callbacks. They differ
 * only in whether snooze is enabled, whether the name is shown, the dismiss choice and the alarm
 * name, which includes a null name.
 */
package app.alarm

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.telbevex.android.app.alarmclock.AlarmAlertFullScreen

/**
 * Each lambda is a val in a singleton object, so it is built once and every caller gets the same
 * instance rather than a new lambda per recomposition.
 */
object AlarmPopupLambdas {
    /**
     * The RowScope receiver matches a button's content slot; this text is 18sp, larger than the
     * 16sp outlined-button text below.
     */
    val buttonContent: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.alarm_dialog_dismiss),
            fontSize = 18.sp,
        )
    }
    val outlinedButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.done_time),
            fontSize = 16.sp,
        )
    }

    /**
     * The AnimatedVisibilityScope receiver means this is meant as AnimatedVisibility content; the
     * text is white, centred and padded 10dp on all sides.
     */
    val visibilityContent: @Composable AnimatedVisibilityScope.() -> Unit = {
        Text(
            stringResource(R.string.input_manually),
            modifier = Modifier.padding(10.dp),
            color = Color.White,
            textAlign = TextAlign.Center,
        )
    }

    // Sample screens; the first parameter is left at its default value.
    val firstScreenContent: @Composable () -> Unit = {
        AlarmPopupScreen(
            isSnoozeButtonEnabled = true,
            showAlarmName = true,
            dismissChoice = AlarmAlertFullScreen.DismissChoice.CLOSE,
            alarmTime = "5:34",
            alarmName = null,
            expandSnoozePopup = { },
            onDone = { },
            lowerSnoozeCard = { },
        )
    }
    /**
     * Same as the first sample, but snooze is disabled and a non-null name is set.
     */
    val secondScreenContent: @Composable () -> Unit = {
        AlarmPopupScreen(
            isSnoozeButtonEnabled = false,
            showAlarmName = true,
            dismissChoice = AlarmAlertFullScreen.DismissChoice.CLOSE,
            alarmTime = "5:34",
            alarmName = "My Morning Alarm",
            expandSnoozePopup = { },
            onDone = { },
            lowerSnoozeCard = { },
        )
    }
    val thirdScreenContent: @Composable () -> Unit = {
        AlarmPopupScreen(
            isSnoozeButtonEnabled = true,
            showAlarmName = true,
            dismissChoice = AlarmAlertFullScreen.DismissChoice.CLOSE,
            alarmTime = "5:34",
            alarmName = "My Second Morning Alarm",
            expandSnoozePopup = { },
            onDone = { },
            lowerSnoozeCard = { },
        )
    }
    /**
     * This is the only sample with showAlarmName false and DismissChoice.OK; a name is still
     * passed, so the flag and the name disagree here.
     */
    val fourthScreenContent: @Composable () -> Unit = {
        AlarmPopupScreen(
            isSnoozeButtonEnabled = false,
            showAlarmName = false,
            dismissChoice = AlarmAlertFullScreen.DismissChoice.OK,
            alarmTime = "5:34",
            alarmName = "My Third Morning Alarm",
            expandSnoozePopup = { },
            onDone = { },
            lowerSnoozeCard = { },
        )
    }
}
