/*
 * Jetpack Compose toast cards for the traffic map. TrafficToastWithButtons lays out a message
 * above two ToastButton cards, with dismiss on the left and an action on the right. AutoHideToast
 * shows a tappable message card for seven seconds each time its flag becomes true.
 * LocationTrafficToast picks one of two button toasts from a LocationToastState and keeps its own
 * visibility flag, which the dismiss button clears.
 */
package de.telbevex.android.app2.view.traffic.map

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.traffic.LocationToastState
import de.telbevex.android.app2.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import settings.SettingsDialogBuilder
import theme.ToastBackground

@Composable
fun TrafficToastWithButtons(
    messageText: String,
    actionButtonText: String,
    actionButtonOnClick: () -> Unit,
    onDismissed: () -> Unit,
) {
    Card(
        modifier = Modifier.padding(top = 12.dp),
        shape = RoundedCornerShape(20.dp),
        backgroundColor = ToastBackground,
        contentColor = Color.LightGray
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp, vertical = 6.dp),
        ) {
            Spacer(Modifier.height(5.dp))
            Text(
                text = messageText,
                fontSize = 16.sp,
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(3.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
            ) {
                // The dismiss label is uppercased here and again inside ToastButton; the second
                // call does not change the text.
                ToastButton(stringResource(R.string.dismiss).uppercase(), onDismissed)
                // The fixed 10 dp gap keeps a minimum distance between the buttons. The weighted
                // spacer then takes all remaining width, which pushes the action button to the
                // right edge.
                Spacer(Modifier.width(10.dp))
                Spacer(Modifier.weight(1f))
                ToastButton(actionButtonText, actionButtonOnClick)
            }
        }
    }
}

@OptIn(ExperimentalMaterialApi::class)
@Composable
private fun ToastButton(buttonText: String, onClick: () -> Unit) {
    Card(
        onClick = onClick,
        shape = MaterialTheme.shapes.small,
        backgroundColor = Color.DarkGray,
        contentColor = Color.White,
    ) {
        // Every button label is shown in upper case, whatever case the caller passes.
        Text(
            buttonText.uppercase(),
            modifier = Modifier.padding(5.dp),
            textAlign = TextAlign.Center
        )
    }
}

@OptIn(ExperimentalMaterialApi::class)
@Composable
internal fun AutoHideToast(messageText: String, autoHide: Boolean) {
    var visible by remember { mutableStateOf(false) }
    val coroutineScope = rememberCoroutineScope()
    // Keyed on autoHide, so the effect restarts only when the flag changes. A new messageText
    // alone does not show the toast again. Before each restart, onDispose hides the card and
    // cancels any running timer.
    DisposableEffect(autoHide) {
        // Show the toast, then hide it again after 7 seconds
        val timerJob = if (autoHide) {
            // With autoHide true, the card stays visible for 7000 ms. If autoHide turns false
            // after 3 s, onDispose cancels this job and hides the card at once.
            coroutineScope.launch {
                visible = true
                delay(7000)
                visible = false
            }
        } else {
            // With autoHide false, no timer is started and the card stays hidden.
            visible = false
            null
        }
        onDispose {
            visible = false
            timerJob?.cancel()
        }
    }
    // While hidden, neither the spacer nor the card takes any layout space.
    if (visible) {
        Spacer(Modifier.height(12.dp))
        // A tap hides the card early. The timer keeps running and later sets the same false value
        // again.
        Card(
            onClick = { visible = false },
            shape = RoundedCornerShape(20.dp),
            backgroundColor = ToastBackground,
            contentColor = Color.LightGray,
        ) {
            Text(
                text = messageText, fontSize = 16.sp, textAlign = TextAlign.Center, modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 10.dp, vertical = 6.dp)
            )
        }
    }
}

@Composable
internal fun LocationTrafficToast(
    locationToastState: LocationToastState,
    onGoToLocationSettings: () -> Unit
) {
    // The context is read during composition because the click lambda below cannot read
    // composition locals.
    val context: Context = LocalContext.current
    // Keyed on the state, so a new state resets visibility. A toast the user dismissed returns
    // only when the state changes, and NOT_NEEDED starts hidden.
    var visible by remember(locationToastState) { mutableStateOf(locationToastState != LocationToastState.NOT_NEEDED) }
    AnimatedVisibility(visible = visible) {
        // Every state except SYSTEM_PERM_NEEDED falls to the else branch, which opens the settings
        // dialog instead.
        if (locationToastState == LocationToastState.SYSTEM_PERM_NEEDED) {
            TrafficToastWithButtons(
                stringResource(id = R.string.app_name),
                stringResource(id = R.string.system_location_permission_needed),
                onGoToLocationSettings,
                { visible = false }
            )
        } else {
            TrafficToastWithButtons(
                stringResource(id = R.string.app_name),
                stringResource(id = R.string.locating_permission_needed),
                { SettingsDialogBuilder(context).show(true) },
                { visible = false }
            )
        }
    }
}
