/*
 * Shows the traffic spots as markers on a Compose Google map and passes marker and map taps to the
 * caller. A camera command arrives as onMapEvent. An effect holds it until the map reports it has
 * loaded, animates for MoveCamera, and then calls onMapEventProcessed. Marker state is remembered
 * per spot id, so a new list updates the markers instead of making them again.
 */
package de.telbevex.android.app2.view.traffic.map

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import app.traffic.MapEvent
import app.traffic.TrafficSpot
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MapProperties
import com.google.maps.android.compose.MapUiSettings
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.MarkerState
import com.google.maps.android.compose.rememberCameraPositionState
import de.telbevex.android.app2.R
import utils.ConfigValues

/**
 * The traffic map: a Google map with a marker for each spot (the selected one on top), starting
 * over the station's city. A tap on a marker or on the map reports it; the camera follows
 * [onMapEvent] and reports each event as processed.
 */
@Composable
fun NativeMapView(
    modifier: Modifier = Modifier,
    showLocation: Boolean,
    items: List<TrafficSpot>,
    selectedId: Long?,
    onItemClick: (TrafficSpot) -> Unit,
    onMapClick: () -> Unit,
    onMapEvent: MapEvent?,
    onMapEventProcessed: (MapEvent) -> Unit,
) {
    val context = LocalContext.current
    // The start position is built once, at zoom 11, from two configured coordinates. After that
    // the camera moves only by user gestures and MoveCamera events.
    val cameraPositionState = rememberCameraPositionState {
        val city = LatLng(ConfigValues.getDouble(context, R.integer.map_default_lat), ConfigValues.getDouble(context, R.integer.map_default_lng))
        position = CameraPosition.fromLatLngZoom(city, 11f)
    }
    // the camera moves once the map has loaded
    var loaded by remember { mutableStateOf(false) }
    // Keyed on both the event and the loaded flag, so an event that arrives before loading runs
    // once loaded turns true. A new event during an animation cancels this block, and the earlier
    // event is then never reported as processed. Events other than MoveCamera are reported without
    // moving the camera.
    LaunchedEffect(onMapEvent, loaded) {
        onMapEvent?.takeIf { loaded }?.let {
            // Zooms in to 13, closer than the start zoom of 11.
            if (it is MapEvent.MoveCamera) cameraPositionState.animate(CameraUpdateFactory.newLatLngZoom(it.location, 13f))
            onMapEventProcessed(it)
        }
    }
    GoogleMap(
        modifier = modifier.fillMaxSize(),
        cameraPositionState = cameraPositionState,
        properties = MapProperties(isMyLocationEnabled = showLocation),
        uiSettings = MapUiSettings(myLocationButtonEnabled = false, zoomControlsEnabled = false),
        onMapClick = { onMapClick() },
        onMapLoaded = { loaded = true },
    ) {
        items.forEach { spot ->
            key(spot.id) {
                // key ties each marker's remembered values to its spot id, so each marker stays
                // with its spot when the list is reordered. The marker state and icon are made
                // again only when the position or icons change. Returning true consumes the tap,
                // so the map skips its default marker-click behaviour.
                Marker(
                    state = remember(spot.position) { MarkerState(spot.position) },
                    icon = remember(spot.icons) { BitmapDescriptorFactory.fromResource(spot.icons.marker) },
                    title = spot.title,
                    zIndex = if (spot.id == selectedId) 1f else 0f,
                    onClick = {
                        onItemClick(spot)
                        true
                    },
                )
            }
        }
    }
}
