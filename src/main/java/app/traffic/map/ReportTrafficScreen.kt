/*
 * Builds the traffic-report form as a stateless Compose screen: every value arrives as a parameter
 * and every edit, tap or map event leaves through a callback, so the caller owns all state. A
 * header with the report-type spinner and the address field is measured after layout, and that
 * height sizes the suggestion list shown below it while the address field is focused. When the
 * field is not focused, the lower part instead shows the map (or a static image), the direction,
 * description and optional speed fields, a hint and the send button. Touching the map switches off
 * scrolling of the outer column. getReportTypeLabel turns each ReportType into the text the
 * spinner displays.
 */
package app.traffic.map

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.android.gms.maps.model.LatLng
import de.telbevex.android.app2.R
import de.telbevex.android.app2.view.traffic.report.MapEvent
import app.dalnoza.ui.SendButton
import app.ui.Spinner
import app.ui.BasicTopBar
import model.AddressSuggestion
import model.ReportType
import theme.TextGray
import app.tracking.ScreenTracker

/**
 * Horizontal inset shared by the spinner row, every text field, the suggestion list, the hint and
 * the send button, so their edges line up.
 */
private val DefaultPadding = 20.dp

/**
 * Map events travel as a pair: mapEvent is handed down to ReportTrafficMap, which reports back
 * through onMapEventProcessed. isSending disables input, while isSendEnabled alone controls
 * whether the send button can be pressed.
 */
@Composable
fun ReportTrafficScreen(
    isSending: Boolean,
    isSendEnabled: Boolean,
    isMapAllowed: Boolean,
    isPlacesAllowed: Boolean,
    showMyLocation: Boolean,
    isBusy: Boolean,
    isLocationPermissionGranted: Boolean,
    reportTypes: List<ReportType>,
    selectedType: ReportType?,
    addressText: String,
    autoSuggestions: List<AddressSuggestion>,
    showDetails: Boolean,
    allowedSpeed: String,
    inWhatDirection: String,
    description: String,
    pinPosition: LatLng?,
    mapEvent: MapEvent?,
    onMapEventProcessed: (MapEvent) -> Unit,
    onTypeSelected: (ReportType) -> Unit,
    onAddressChange: (String) -> Unit,
    onAddressItemSelected: (AddressSuggestion) -> Unit,
    onAddressInputConfirmed: () -> Unit,
    onLocateMeClicked: () -> Unit,
    onPinOnMapPlaced: (LatLng) -> Unit,
    onInWhatDirectionChange: (String) -> Unit,
    onDescriptionChanged: (String) -> Unit,
    onAllowedSpeedChanged: (String) -> Unit,
    onSendReport: () -> Unit,
    onClose: () -> Unit
) {
    // The Unit key runs the tracking call once each time the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { ScreenTracker.track("Verkehr-Melden") }
    // Read during composition so the non-composable itemText lambda below can pass it to
    // getReportTypeLabel.
    val context = LocalContext.current
    // Sending disables every input. The same flag drives the send button's loading state.
    val enabled = !isSending
    // While the map is being touched the surrounding column must not scroll
    var isMapTouched by remember { mutableStateOf(false) }
    // Holds 50.dp only until the header's first layout pass replaces it. For example, 700.dp of
    // available height minus a 180.dp header gives the suggestion list 520.dp.
    var scrollHeight by remember { mutableStateOf(50.dp) }

    // Safe-drawing insets come back as paddingValues, but they are not applied as a padding
    // modifier; only their top and bottom parts are added to the spacers further down.
    Scaffold(
        contentWindowInsets = WindowInsets.safeDrawing,
        topBar = {
            BasicTopBar(
                titleRes = R.string.verkehrsmeldung,
                showBack = true,
                onClose = onClose
            )
        }
    ) { paddingValues ->
        BoxWithConstraints {
            // This one measured height drives two sizes: the height left for the suggestion list
            // and the map box, which takes a third of it.
            val availableHeight = maxHeight

            // Turning the scroll off while isMapTouched is true lets vertical drags pan the map
            // instead of moving the form. It turns back on once the map reports the touch has
            // ended.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState(), enabled = !isMapTouched)
            ) {
                // The fixed 20.dp is added to the scaffold's inset. For example, a 24.dp
                // status-bar inset gives a 44.dp top spacer.
                val topPadding = 20.dp + paddingValues.calculateTopPadding()
                // The bottom inset is added the same way. It is used both as the suggestion list's
                // bottom padding and as the final spacer, so the send button can be scrolled clear
                // of the navigation bar.
                val bottomPadding = 20.dp + paddingValues.calculateBottomPadding()
                val focusRequester = remember { FocusRequester() }
                val focusManager = LocalFocusManager.current
                // True only while the field has focus and isPlacesAllowed is true. If places are
                // not allowed, focusing the field never shows the check icon or the suggestion
                // list, and the map section stays visible.
                var isAddressFocused by remember { mutableStateOf(false) }
                val density = LocalDensity.current

                // The suggestion list takes the height left below this header
                Column(modifier = Modifier.onGloballyPositioned { coordinates ->
                    scrollHeight = availableHeight - with(density) { coordinates.size.height.toDp() }
                }) {
                    // Part of the measured header, so the top inset is subtracted from the height
                    // left for suggestions.
                    Spacer(modifier = Modifier.height(topPadding))
                    Row(modifier = Modifier.padding(horizontal = DefaultPadding)) {
                        // Each entry's visible text comes from getReportTypeLabel. A choice is
                        // only reported upward, and the caller must pass it back as selectedType
                        // before the spinner shows it.
                        Spinner(
                            dataList = reportTypes,
                            selectedItem = selectedType,
                            label = stringResource(id = R.string.art),
                            enabled = enabled,
                            itemText = { item -> getReportTypeLabel(context, item) },
                            onItemSelected = onTypeSelected
                        )
                    }

                    Spacer(modifier = Modifier.height(15.dp))
                    // The text lives with the caller. Each keystroke goes to onAddressChange, and
                    // the caller is expected to refresh autoSuggestions from it. Input wraps to at
                    // most two lines.
                    TextField(
                        value = addressText,
                        onValueChange = onAddressChange,
                        modifier = Modifier
                            .padding(horizontal = DefaultPadding)
                            .fillMaxWidth()
                            .focusRequester(focusRequester)
                            .onFocusChanged { isAddressFocused = it.isFocused && isPlacesAllowed },
                        enabled = enabled,
                        label = { Text(text = stringResource(id = R.string.ort)) },
                        trailingIcon = {
                            if (isAddressFocused) {
                                // Clearing focus first makes onFocusChanged set isAddressFocused
                                // to false. That removes the suggestion list and brings the map
                                // section back before onAddressInputConfirmed runs.
                                IconButton(onClick = {
                                    focusManager.clearFocus()
                                    onAddressInputConfirmed()
                                }) {
                                    Icon(Icons.Filled.Check, contentDescription = null)
                                }
                            } else if (isMapAllowed) {
                                // The locate-me action is offered only while the field is not in
                                // its focused state and isMapAllowed is true. Its icon depends on
                                // isLocationPermissionGranted.
                                IconButton(onClick = onLocateMeClicked) {
                                    // With permission granted, the button shows the location icon;
                                    // otherwise it shows the map drawable. The same
                                    // onLocateMeClicked callback is used in both cases, so the
                                    // caller decides whether to request permission.
                                    if (isLocationPermissionGranted) {
                                        Icon(Icons.Filled.MyLocation, contentDescription = null)
                                    } else {
                                        Image(
                                            painter = painterResource(R.drawable.ic_icon_map),
                                            contentDescription = null
                                        )
                                    }
                                }
                            }
                        },
                        keyboardOptions = KeyboardOptions(
                            capitalization = KeyboardCapitalization.Words,
                            imeAction = ImeAction.Next
                        ),
                        singleLine = false,
                        maxLines = 2
                    )
                    Spacer(modifier = Modifier.height(15.dp))
                }

                // The whole lower half is swapped. While the address is focused, the map, the
                // direction and description fields and the send button are left out of composition
                // entirely.
                if (isAddressFocused) {
                    // A LazyColumn inside a vertically scrolling Column needs a bounded height,
                    // and the measured scrollHeight supplies it.
                    LazyColumn(
                        modifier = Modifier
                            .height(scrollHeight)
                            .padding(horizontal = DefaultPadding)
                            .padding(bottom = bottomPadding)
                    ) {
                        // An empty autoSuggestions list leaves an empty area of scrollHeight under
                        // the field.
                        items(autoSuggestions) { suggestion ->
                            Column(modifier = Modifier.fillMaxWidth()) {
                                Text(
                                    text = suggestion.text,
                                    modifier = Modifier
                                        .padding(vertical = 10.dp)
                                        .clickable {
                                            // Same order as the check button: hiding the list
                                            // through focus loss comes before the caller handles
                                            // the chosen suggestion.
                                            focusManager.clearFocus()
                                            onAddressItemSelected(suggestion)
                                        },
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.Bold
                                )
                                Divider()
                            }
                        }
                    }
                } else {
                    Text(
                        text = stringResource(id = R.string.karte),
                        modifier = Modifier.padding(horizontal = DefaultPadding),
                        style = MaterialTheme.typography.subtitle1
                    )
                    Spacer(modifier = Modifier.height(10.dp))
                    // For example, 600.dp available gives a 200.dp map, while 900.dp gives 300.dp,
                    // which the 250.dp cap below cuts down.
                    val mapHeight = availableHeight / 3
                    Box(modifier = Modifier.fillMaxWidth().height(minOf(mapHeight, 250.dp))) {
                        // The live map is only composed while isMapAllowed is true. Otherwise a
                        // static cropped image fills the same fixed-height box.
                        if (isMapAllowed) {
                            // onMapTouched is the only writer of isMapTouched, so the map alone
                            // controls whether the outer column scrolls.
                            ReportTrafficMap(
                                pinPosition = pinPosition,
                                mapEvent = mapEvent,
                                showMyLocation = showMyLocation,
                                isBusy = isBusy,
                                enabled = enabled,
                                onMapTouched = { isMapTouched = it },
                                onMapEventProcessed = onMapEventProcessed,
                                onPinOnMapPlaced = onPinOnMapPlaced
                            )
                        } else {
                            Box(modifier = Modifier.fillMaxSize()) {
                                Image(
                                    painter = painterResource(R.drawable.map_placeholder),
                                    contentDescription = null,
                                    modifier = Modifier.fillMaxSize(),
                                    contentScale = ContentScale.Crop
                                )
                            }
                        }
                    }

                    Spacer(modifier = Modifier.height(15.dp))
                    // A single-line, sentence-capitalised field whose text is owned by the caller,
                    // like every other input here.
                    TextField(
                        value = inWhatDirection,
                        onValueChange = onInWhatDirectionChange,
                        modifier = Modifier.fillMaxWidth().padding(horizontal = DefaultPadding),
                        enabled = enabled,
                        label = { Text(text = stringResource(id = R.string.richtung)) },
                        keyboardOptions = KeyboardOptions(
                            capitalization = KeyboardCapitalization.Sentences,
                            imeAction = ImeAction.Next
                        ),
                        singleLine = true
                    )
                    // The IME action reflects what comes next: Next while the speed field follows,
                    // Done when this is the last field.
                    TextField(
                        value = description,
                        onValueChange = onDescriptionChanged,
                        modifier = Modifier.fillMaxWidth().padding(horizontal = DefaultPadding),
                        enabled = enabled,
                        label = { Text(text = stringResource(id = R.string.beschreibung)) },
                        keyboardOptions = KeyboardOptions(
                            capitalization = KeyboardCapitalization.Sentences,
                            imeAction = if (showDetails) ImeAction.Next else ImeAction.Done
                        ),
                        singleLine = true
                    )
                    // The speed field is only shown while showDetails is true. Its value stays a
                    // String; the numeric keyboard only suggests digits and does not validate
                    // them.
                    AnimatedVisibility(visible = showDetails) {
                        Spacer(modifier = Modifier.height(10.dp))
                        TextField(
                            value = allowedSpeed,
                            onValueChange = onAllowedSpeedChanged,
                            modifier = Modifier.fillMaxWidth().padding(horizontal = DefaultPadding),
                            enabled = enabled,
                            label = { Text(text = stringResource(id = R.string.geschwindigkeit)) },
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Number,
                                imeAction = ImeAction.Done
                            ),
                            singleLine = true
                        )
                    }

                    Spacer(modifier = Modifier.height(10.dp))
                    // A static hint in grey, shown above the send button in every state of the
                    // lower section.
                    Text(
                        text = stringResource(id = R.string.hinweis),
                        modifier = Modifier.padding(horizontal = DefaultPadding),
                        color = TextGray,
                        fontSize = 15.sp
                    )
                    Spacer(modifier = Modifier.height(20.dp))

                    // The button is enabled by isSendEnabled, not by the input state. It shows its
                    // loading state while the screen is blocked.
                    SendButton(
                        modifier = Modifier
                            .align(Alignment.CenterHorizontally)
                            .padding(horizontal = DefaultPadding),
                        text = stringResource(id = R.string.verkehrsmeldung),
                        isLoading = isSending,
                        enabled = isSendEnabled,
                        onSendClick = onSendReport
                    )
                    // Closes the scrolling content with the same inset-aware padding used at the
                    // bottom of the suggestion list.
                    Spacer(modifier = Modifier.height(bottomPadding))
                }
            }
        }
    }
}

/**
 * As an expression over the enum, the when must cover every ReportType, so adding a constant fails
 * compilation until a label is mapped here.
 */
fun getReportTypeLabel(context: Context, reportType: ReportType): String = when (reportType) {
    ReportType.SPEED_CAMERA -> context.getString(R.string.blitzer)
    ReportType.TRAFFIC_JAMS -> context.getString(R.string.stau)
    ReportType.ACCIDENT -> context.getString(R.string.unfall)
    ReportType.TRAFFIC_BLOCK -> context.getString(R.string.sperrung)
    ReportType.CONSTRUCTION -> context.getString(R.string.baustelle)
    ReportType.ICY_ROAD -> context.getString(R.string.glatteis)
    ReportType.FOG -> context.getString(R.string.neben)
    ReportType.DANGER -> context.getString(R.string.gefahr)
}
