/*
 * Shows the Cast device picker as a Scaffold with a back-arrow top bar over one lazy list. The
 * list starts with a header, then has one tappable row per CastDevice, and ends with a scanning
 * footer. The header shows the connection icon and the chosen device's name, and it forwards taps
 * to a hidden MediaRouteButton whose selector attachRouteSelector sets. Row taps go to
 * onDeviceClick unchanged; the screen holds no state of its own, and createDevice builds sample
 * rows.
 */
package connect

import android.content.Context
import android.view.View
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Divider
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.mediarouter.app.MediaRouteButton
import app.ui.BasicTopBar
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import theme.IconColors
import connection.DeviceConnection
import connection.DeviceConnection.ConnectionState
import player.DeviceConnectionIcon
import de.telbevex.android.app2.R

/**
 * The range is inclusive, so this holds 101 sample devices with ids "0" to "100".
 */
val devices = (0..100).map { createDevice(it) }

@Composable
fun ChromecastDeviceItem(
    modifier: Modifier = Modifier,
    device: CastDevice,
    onClick: (CastDevice) -> Unit
) {
    // Only a disconnected, enabled device can be tapped; a connected or connecting row is
    // disabled, so tapping the current device again does nothing.
    val canTap = device.state == ConnectionState.DISCONNECTED && device.isEnabled
    val weight = if (device.state == ConnectionState.CONNECTED) FontWeight.Bold else FontWeight.Normal

    TextButton(
        onClick = { onClick(device) },
        modifier = modifier,
        enabled = canTap,
        contentPadding = PaddingValues(0.dp),
    ) {
        Text(
            text = device.name,
            modifier = Modifier
                .align(Alignment.CenterVertically)
                .weight(1f),
            color = Color.Black,
            fontSize = 17.sp,
            fontWeight = weight
        )
        // A spinner sits at the row's end only while that device is connecting; the weighted text
        // takes the rest of the width.
        if (device.state == ConnectionState.CONNECTING) {
            CircularProgressIndicator(
                modifier = Modifier
                    .align(Alignment.CenterVertically)
                    .size(30.dp)
            )
        }
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ConnectDeviceScreen(
    state: ConnectionState,
    selected: CastDevice?,
    list: List<CastDevice>,
    enabled: Boolean = true,
    onDeviceClick: (CastDevice) -> Unit,
    onBackClick: () -> Unit
) {
    Scaffold(
        contentWindowInsets = WindowInsets.systemBars,
        topBar = {
            BasicTopBar(
                R.string.connect_title,
                showBack = true,
                onClose = onBackClick
            )
        }
    ) { contentPadding ->
        LazyColumn(
            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 20.dp)
        ) {
            item {
                HeaderItem(state, selected, enabled)
            }
            // Rows are keyed by id, so ids must be unique within the list (duplicate keys make
            // LazyColumn throw); the keys also let animateItem animate rows that move, appear or
            // vanish when the list changes.
            items(
                list,
                key = { item -> item.id }
            ) { device ->
                Column(modifier = Modifier.animateItem()) {
                    ChromecastDeviceItem(device = device, onClick = onDeviceClick)
                    // A divider follows every row, the last one included, so it also separates the
                    // list from the footer.
                    Divider()
                }
            }
            item {
                FooterItem()
            }
        }
    }
}

@Composable
fun HeaderItem(
    state: ConnectionState,
    device: CastDevice?,
    enabled: Boolean
) {
    val context = LocalContext.current
    // With no chosen device the header falls back to a generic string, and its row is then not
    // clickable.
    val name = device?.name ?: stringResource(R.string.device)
    // Hidden route button; the header row forwards its clicks to it
    val routeButton = remember {
        // remember has no keys, so the button is built once; a later change of enabled neither
        // creates nor drops it. When enabled is false there is no button and no route dialog.
        if (enabled) {
            MediaRouteButton(context).also {
                attachRouteSelector(context, it)
                it.visibility = View.GONE
            }
        } else {
            null
        }
    }

    Column(
        verticalArrangement = Arrangement.Top
    ) {
        // The tap is passed to the hidden button, which opens its route dialog; it needs a chosen
        // device and does nothing when the button is null.
        Row(modifier = Modifier.clickable(enabled = device != null, onClick = { routeButton?.performClick() }),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically) {
            DeviceConnectionIcon(state, IconColors.primary())
            Spacer(modifier = Modifier.width(5.dp))
            Text(text = name, color = IconColors.primary(), fontSize = 17.sp)
            if (routeButton != null) {
                Spacer(modifier = Modifier.width(5.dp))
                // The factory returns the remembered button, so the same view instance is hosted
                // and stays in the view tree while hidden.
                AndroidView(factory = { routeButton })
            }
        }
        Spacer(modifier = Modifier.height(30.dp))
        Text(text = stringResource(R.string.available_devices), fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Spacer(modifier = Modifier.height(10.dp))
    }
}

@Composable
fun FooterItem() {
    Column {
        Spacer(modifier = Modifier.height(20.dp))
        Text(text = stringResource(R.string.search_title), fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Spacer(modifier = Modifier.height(10.dp))
        Text(text = stringResource(R.string.scanning), fontSize = 12.sp)
    }
}

// Applies the Cast framework's merged route selector to the button, if there is one; without the
// Cast framework (no Play services) the button offers the devices DeviceConnection finds
private fun attachRouteSelector(context: Context, button: MediaRouteButton) {
    // DeviceConnection.selector is set first, so it stays in place when Play services are missing
    // or the Cast framework has no merged selector.
    button.routeSelector = DeviceConnection.selector
    if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) return
    val castContext = CastContext.getSharedInstance(context)
    val selector = castContext.mergedSelector

    if (selector != null) {
        button.routeSelector = selector
    }
}

/**
 * Builds a sample device that is always enabled; its route is null, so DeviceConnection.connect
 * does nothing for it.
 */
fun createDevice(index: Int): CastDevice {
    val id = "$index"
    val groupId = "Living Room LG TV ($id)"
    val isEnabled = true
    // Only the first two indexes differ: 0 gives CONNECTED, 1 gives CONNECTING, and every other
    // index, such as 2 or 100, gives DISCONNECTED.
    val connectionState = when (index) {
        0 -> ConnectionState.CONNECTED
        1 -> ConnectionState.CONNECTING
        else -> ConnectionState.DISCONNECTED
    }

    return CastDevice(
        id = id,
        name = groupId,
        isEnabled = isEnabled,
        state = connectionState,
        null
    )
}
