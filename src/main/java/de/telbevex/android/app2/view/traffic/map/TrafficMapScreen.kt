/*
 * Builds the traffic map screen: a native map of traffic spots, filter chips on top, and a
 * bottom-right column of floating buttons and toasts. The screen holds no state of its own: items,
 * selection, filters, location permission and pending map events all arrive as parameters, and
 * every user action goes back through a callback. The floating buttons share one primary-coloured
 * style with icons that have no content description.
 */
package de.telbevex.android.app2.view.traffic.map

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.FloatingActionButton
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import de.telbevex.android.app2.R
import app.tracking.ScreenTracker
import app.traffic.FilterType
import app.traffic.LocationToastState
import app.traffic.MapEvent
import app.traffic.TrafficFilterSelection
import app.traffic.TrafficFilters
import app.traffic.TrafficItem
import app.traffic.TrafficSpot
import kotlinx.collections.immutable.ImmutableList
import player.MiniPlayerHeight

/**
 * Floating button drawn in the theme's primary colour with an icon in onPrimary; the icon has no
 * content description.
 */
@Composable
fun CommonTrafficFloatingButton(
    imageVector: ImageVector,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    FloatingActionButton(
        onClick = onClick,
        modifier = modifier,
        backgroundColor = MaterialTheme.colors.primary,
        contentColor = MaterialTheme.colors.onPrimary
    ) {
        Icon(
            imageVector = imageVector,
            contentDescription = null,
        )
    }
}

/**
 * Same styling as CommonTrafficFloatingButton, but its content is always the LocationOn icon,
 * shown while location permission is missing.
 */
@Composable
fun LocationNotGrantedFloatingButton(
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    FloatingActionButton(
        onClick = onClick,
        modifier = modifier,
        backgroundColor = MaterialTheme.colors.primary,
        contentColor = MaterialTheme.colors.onPrimary
    ) {
        LocationNotGrantedFloatingButtonContent()
    }
}

@Composable
fun ReportTrafficFloatingButton(
    modifier: Modifier = Modifier,
    onReportTraffic: () -> Unit,
) {
    // onReportTraffic is passed by position after two named arguments that sit in their own slots,
    // so it lands on onClick.
    CommonTrafficFloatingButton(
        imageVector = Icons.Default.Add,
        modifier = modifier,
        onReportTraffic,
    )
}

@Composable
private fun LocationNotGrantedFloatingButtonContent() {
    Icon(
        imageVector = Icons.Default.LocationOn,
        contentDescription = null,
    )
}

/**
 * Screen-level composable that only lays out children and forwards callbacks; the caller owns all
 * state and must call back with processed map events.
 */
@Composable
fun TrafficMapScreen(
    bottomPadding: Dp,
    isLocationGranted: Boolean,
    requestedToastKind: LocationToastState = LocationToastState.NOT_NEEDED,
    selectedFilters: TrafficFilterSelection,
    onToggleFilter: (filter: FilterType) -> Unit,
    trafficItems: ImmutableList<TrafficItem>,
    selectedItemId: Long?,
    onItemClicked: (spot: TrafficSpot) -> Unit,
    onNoItemClicked: () -> Unit,
    onReportTraffic: () -> Unit,
    onLocateMe: () -> Unit,
    onCannotLocateMe: () -> Unit,
    onGoToLocationSettings: () -> Unit,
    mapEvent: MapEvent?,
    onMapEventProcessed: (MapEvent) -> Unit,
) {
    // Tracked once each time the screen enters composition, not on every recomposition.
    LaunchedEffect(Unit) { ScreenTracker.track("Verkehr-Karte") }

    // Keeps only Spot entries and unwraps them, e.g. [Spot(a), other, Spot(b)] becomes [a, b]. The
    // remember key rebuilds the derived state whenever a different trafficItems instance arrives.
    val trafficSpots = remember(trafficItems) {
        derivedStateOf {
            trafficItems
                .filterIsInstance<TrafficItem.Spot>()
                .map { it.spot }
        }
    }
    // Counts every item, not just spots, so a list with no Spot entries still counts as non-empty.
    val hasNoTrafficItems = trafficItems.isEmpty()

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The native map cannot be rendered in the preview/inspection mode
        if (!LocalInspectionMode.current) {
            // Padded above the mini player. The pending mapEvent is handed to the map, which
            // reports it back through onMapEventProcessed.
            NativeMapView(
                modifier = Modifier.padding(bottom = MiniPlayerHeight),
                showLocation = isLocationGranted,
                items = trafficSpots.value,
                selectedId = selectedItemId,
                onItemClick = onItemClicked,
                onMapClick = onNoItemClicked,
                onMapEvent = mapEvent,
                onMapEventProcessed = onMapEventProcessed,
            )
        }
        // Declared after the map inside the Box, so the filters are drawn above it at the
        // top-start corner.
        TrafficFilters(
            selectedFilters = selectedFilters,
            onToggleFilter = onToggleFilter,
        )
        // Anchored bottom-end; bottomPadding 56.dp gives 71.dp of bottom padding.
        // animateContentSize smooths height changes when toasts appear or disappear.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .animateContentSize()
                .align(Alignment.BottomEnd)
                .padding(start = 20.dp, end = 20.dp, bottom = bottomPadding + 15.dp),
            horizontalAlignment = Alignment.End,
        ) {
            // With permission the button locates the user; without it, a different button routes
            // to onCannotLocateMe.
            if (isLocationGranted) {
                CommonTrafficFloatingButton(
                    imageVector = Icons.Default.MyLocation,
                    onClick = onLocateMe,
                )
            } else {
                LocationNotGrantedFloatingButton(
                    onClick = onCannotLocateMe,
                )
            }
            Spacer(modifier = Modifier.height(12.dp))

            ReportTrafficFloatingButton(
                onReportTraffic = onReportTraffic,
            )
            Spacer(modifier = Modifier.height(5.dp))

            // Auto-hides only when there are items; with an empty list the info toast stays
            // visible.
            AutoHideToast(
                messageText = stringResource(id = R.string.info_toast_traffic_map),
                autoHide = !hasNoTrafficItems,
            )

            // The location toast is shown only when items exist, with its kind chosen by the
            // caller.
            if (!hasNoTrafficItems) {
                LocationTrafficToast(
                    locationToastState = requestedToastKind,
                    onGoToLocationSettings = onGoToLocationSettings,
                )
            }
        }
    }
}
