/*
 * Builds the full-screen alarm popup as one centered column: a title, the clock and an optional
 * snooze button, then an optional radio button and the dismiss button near the bottom. It holds no
 * state; the caller sets what is visible through showContent and showRadioButton and gets each tap
 * through the three callbacks. The dismiss label is chosen from dismissType.
 */
package app.alarm

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.telbevex.android.app.alarmclock.AlarmAlertFullScreen.DismissChoice
import de.telbevex.android.app2.R
import theme.DarkColors

@Composable
fun AlarmPopupScreen(
    isCompact: Boolean = true,
    showContent: Boolean,
    showRadioButton: Boolean,
    dismissType: DismissChoice,
    timeLabel: String,
    label: String?,
    onDismissClick: () -> Unit,
    onOpenRadioClick: () -> Unit,
    onSnoozeClick: () -> Unit,
) {

    // The when is used as an expression, so it must cover every case; a new DismissChoice constant
    // will not compile until it gets a label here.
    val dismissLabelRes: Int = when(dismissType) {
        DismissChoice.CLOSE -> R.string.alarmPopup_dismiss_close
        DismissChoice.CLOSE_SNOW_ALARM -> R.string.alarmPopup_dismiss_close_snow_alarm
        DismissChoice.OK -> R.string.alarmPopup_dismiss_ok
    }

    val inDarkMode: Boolean = isSystemInDarkTheme()
    // All texts are white, so light mode paints the dark theme surface behind them, while dark
    // mode leaves the background transparent.
    val backgroundColor: Color = if(inDarkMode) Color.Transparent else  DarkColors.surface()

    // Padding comes before background, so in non-compact mode the 20dp vertical inset stays
    // outside the painted area.
    Column(modifier = Modifier
        .fillMaxSize()
        .padding(vertical = if(isCompact) 0.dp else 20.dp)
        .background(backgroundColor),
        horizontalAlignment = Alignment.CenterHorizontally) {

        // This spacer and the weighted one below the snooze block share the leftover height
        // equally, which keeps title, clock and snooze midway between the top edge and the bottom
        // buttons.
        Spacer(modifier = Modifier.weight(1f))

        // A null label falls back to the default text, but an empty label is shown as it is.
        Text(
            text = label ?: stringResource(id = R.string.fullScreenAlarm_Text),
            color = Color.White,
            fontSize = 28.sp)

        Spacer(modifier = Modifier.height(20.dp))

        // Alarm clock
        AlarmClock(
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .fillMaxWidth(0.8f),
            timeLabel = timeLabel,
            clockType = Duration.Unlimited,
            isEnabled = !inDarkMode,
        )

        Spacer(modifier = Modifier.height(40.dp))

        // Snooze button
        AnimatedVisibility(visible = showContent) {
            Button(
                onClick = onSnoozeClick,
                shape = RoundedCornerShape(20.dp),
                content = {
                    Text(text = stringResource(id = R.string.alarmPopup_snooze))
                }
            )
        }

        // The gap has its own AnimatedVisibility, so it collapses with the snooze button when
        // showContent is false.
        AnimatedVisibility(visible = showContent) {
            Spacer(modifier = Modifier.height(20.dp))
        }

        Spacer(modifier = Modifier.weight(1f))

        // Button to open the radio
        AnimatedVisibility(visible = showRadioButton) {
            // The colors are passed by position: a black background, white content and the dark
            // theme's disabled content color.
            OutlinedButton(
                onClick = onOpenRadioClick,
                shape = RoundedCornerShape(20.dp),
                border = BorderStroke(1.dp, Color.White),
                colors = ButtonDefaults.outlinedButtonColors(Color.Black, Color.White, DarkColors.disabledContent()),
                content = {
                    Text(text = stringResource(id = R.string.alarmPopup_open_radio))
                }
            )
        }

        // Dismiss button
        Spacer(modifier = Modifier.height(50.dp))
        // Unlike snooze and radio, dismiss is never hidden, so the popup can always be closed.
        OutlinedButton(
            onClick = onDismissClick,
            shape = RoundedCornerShape(20.dp),
            border = BorderStroke(1.dp, Color.White),
            colors = ButtonDefaults.outlinedButtonColors(Color.Black, Color.White, DarkColors.disabledContent())
        ) {
            Text(text = stringResource(id = dismissLabelRes), fontSize = 16.sp)
        }

        Spacer(modifier = Modifier.height(30.dp))

    }
}
