/*
 * Shows the report form's Google Map with one pin marker, optional my-location and traffic layers,
 * and long-press pin placement. ReportTrafficMap turns form flags into map settings and calls
 * MapLayoutWithPermissions, which hands every argument unchanged to the private MapLayout.
 * MapLayout handles one incoming MapEvent at a time: a LocationChanged event animates the camera,
 * and only then is the event reported as processed so the caller can clear it. Touch down, up and
 * cancel are reported through onMapMoving, and a long press reports a pin position only while pin
 * mode is on.
 */
package app.traffic.map

import android.content.Context
import android.view.MotionEvent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.motionEventSpy
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.CameraPositionState
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MapProperties
import com.google.maps.android.compose.MapUiSettings
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.MarkerState
import com.google.maps.android.compose.rememberCameraPositionState
import de.telbevex.android.app2.R
import de.telbevex.android.app2.view.traffic.report.MapEvent
import kotlinx.coroutines.launch
import mapicons.MarkerIcons

@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun MapLayout(
  modifier: Modifier = Modifier,
  location: LatLng?,
  event: MapEvent?,
  pinMode: Boolean,
  locationPermissionGranted: Boolean,
  trafficEnabled: Boolean,
  onMapMoving: (isMoving: Boolean) -> Unit,
  onMapEventProcessed: (MapEvent) -> Unit,
  onPinPlaced: (LatLng) -> Unit
) {
  val context = LocalContext.current
  val coroutineScope = rememberCoroutineScope()
  // The running effect calls the newest callback without restarting when the caller passes a new
  // lambda; only a new event restarts it.
  val updatedOnMapEventProcessed by rememberUpdatedState(onMapEventProcessed)
  
  // Shared by the event effect and the marker click, so both move the same camera.
  val cameraPositionState = rememberCameraPositionState()
  
  // The my-location layer needs the location permission; both flags are keys, so a permission
  // granted later turns the layer on.
  val mapProperties by remember(locationPermissionGranted, trafficEnabled) {
    mutableStateOf(MapProperties(isMyLocationEnabled = locationPermissionGranted, isTrafficEnabled = trafficEnabled))
  }
  
  // Remembered without keys, so these settings are built once and the my-location button stays
  // hidden.
  val mapUiSettings by remember {
    mutableStateOf(MapUiSettings(myLocationButtonEnabled = false))
  }
  
  // Moves the camera first (if requested) and only then reports the event as handled
  LaunchedEffect(event) {
    // If a new event arrives during an animation, LaunchedEffect cancels this block, so the
    // earlier event is never reported as processed. Events other than LocationChanged are reported
    // at once, with no camera move.
    event?.let {
      if (it is MapEvent.LocationChanged) {
        animateCameraToLocation(cameraPositionState, it.location)
      }
      updatedOnMapEventProcessed(it)
    }
  }
  
  // The long-press handler is rebuilt whenever pinMode or onPinPlaced changes, so a press while
  // pinMode is false is ignored.
  GoogleMap(
    modifier = modifier
      .fillMaxSize()
      // Tells the caller whether the user is currently touching the map
      .motionEventSpy(
        remember<(MotionEvent) -> Unit>(onMapMoving) {
          {
            // Other actions such as ACTION_MOVE are ignored, so one gesture yields one true
            // followed by one false.
            when (it.action) {
              MotionEvent.ACTION_DOWN -> { onMapMoving(true) }
              MotionEvent.ACTION_UP -> { onMapMoving(false) }
              MotionEvent.ACTION_CANCEL -> { onMapMoving(false) }
            }
          }
        }
      ),
    cameraPositionState = cameraPositionState,
    properties = mapProperties,
    uiSettings = mapUiSettings,
    onMapLongClick = remember(pinMode, onPinPlaced) { { position: LatLng -> if (pinMode) onPinPlaced(position) } }
  ) {
    // The icon is built once and kept across recompositions of the map content.
    val pinIcon by remember { mutableStateOf(createPinIcon(context)) }
    // No marker exists until a location is given; a new location moves the marker on the next
    // recomposition.
    if (location != null) {
      // Returning true from onClick consumes the tap, so only this recentering runs and the map's
      // default marker behaviour does not.
      Marker(
        state = MarkerState(location),
        icon = pinIcon,
        onClick = {
          coroutineScope.launch { animateCameraToLocation(cameraPositionState, location) }
          true
        }
      )
    }
  }
}

/**
 * Passes each argument on by name, so the differing parameter order has no effect.
 */
@Composable
fun MapLayoutWithPermissions(
  modifier: Modifier = Modifier,
  location: LatLng?,
  event: MapEvent?,
  locationPermissionGranted: Boolean,
  trafficEnabled: Boolean,
  pinMode: Boolean,
  onMapMoving: (isMoving: Boolean) -> Unit,
  onMapEventProcessed: (MapEvent) -> Unit,
  onPinPlaced: (LatLng) -> Unit
) {
  MapLayout(
    modifier = modifier,
    location = location,
    event = event,
    pinMode = pinMode,
    locationPermissionGranted = locationPermissionGranted,
    trafficEnabled = trafficEnabled,
    onMapMoving = onMapMoving,
    onMapEventProcessed = onMapEventProcessed,
    onPinPlaced = onPinPlaced
  )
}

private suspend fun animateCameraToLocation(cameraPositionState: CameraPositionState, location: LatLng) {
  // Every call lands on zoom 15 over 2000 ms; fromLatLngZoom also sets tilt and bearing to zero.
  val defaultZoom = 15f
  cameraPositionState.animate(
    CameraUpdateFactory.newCameraPosition(
      CameraPosition.fromLatLngZoom(location, defaultZoom)
    ),
    2000
  )
}

/**
 * The marker icon is built from the report drawable and the land colour resource.
 */
private fun createPinIcon(context: Context): BitmapDescriptor =
  MarkerIcons.fromDrawable(
    context,
    R.drawable.submit_report_icon,
    ContextCompat.getColor(context, R.color.land)
  )

/** The report form's map: the pin at [pinPosition]; a long press places it while [enabled] and not [isBusy]. */
@Composable
fun ReportTrafficMap(
  pinPosition: LatLng?,
  mapEvent: MapEvent?,
  showMyLocation: Boolean,
  isBusy: Boolean,
  enabled: Boolean,
  onMapTouched: (Boolean) -> Unit,
  onMapEventProcessed: (MapEvent) -> Unit,
  onPinOnMapPlaced: (LatLng) -> Unit
) = MapLayoutWithPermissions(
  location = pinPosition,
  event = mapEvent,
  locationPermissionGranted = showMyLocation,
  trafficEnabled = showMyLocation,
  pinMode = enabled && !isBusy,
  onMapMoving = onMapTouched,
  onMapEventProcessed = onMapEventProcessed,
  onPinPlaced = onPinOnMapPlaced
)
