/*
 * Holds a traffic report form as Compose state (type, address, direction, speed, description and a
 * map pin) and sends the finished report. On construction it registers a receiver for settings
 * broadcasts, starts both location sources and centres the pin on the device position or on a
 * configured default. Address and pin feed each other: moving the pin reverse-geocodes an address,
 * typing fetches autocomplete suggestions after a pause, and picking or confirming an address
 * resolves coordinates and posts a MapEvent for the map to follow. Derived states combine
 * availability, location setting and form fields into flags the UI reads, and onCleared undoes
 * what init started.
 */
package de.telbevex.android.app2.view.traffic.report

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.os.Build
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import com.google.android.gms.maps.model.LatLng
import data.ReportRepository
import de.telbevex.android.app2.R
import de.telbevex.android.app2.view.AMSApp
import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import model.AddressSuggestion
import model.ReportType
import repository.AddressRepository
import location.LocationRepository
import repository.ReportResult
import repository.ReportSender
import utils.ConfigValues
import app.consent.Logger
import app.consent.UsercentricsHelper

class ReportTrafficViewModel : ViewModel() {
    private val tag = ReportTrafficViewModel::class.java.simpleName

    private val app: AMSApp = AMSApp.app

    private val reportRepository = ReportRepository(app)
    private val addressRepository = AddressRepository(app)
    private val reportSender = ReportSender(app)
    private val locationRepository = LocationRepository(app)
    /**
     * Taken from the app object, unlike locationRepository, which this class creates itself; both
     * are started in init and stopped in onCleared.
     */
    private val locationClient = app.locationRepo
    /**
     * Uses the device locale current at construction, so the formatted address language does not
     * follow later locale changes.
     */
    private val geocoder = Geocoder(app, Locale.getDefault())

    /**
     * All ReportType constants in declaration order.
     */
    val trafficTypes = ReportType.values().asList()

    private val sending = mutableStateOf(false)

    /**
     * Read once here; afterwards kept current by the flow collected in init.
     */
    private val locationEnabled = mutableStateOf(locationRepository.isLocationEnabled())
    val isLocationEnabled: Boolean
        get() = locationEnabled.value

    /**
     * Read once here; re-read from the repository when locationSettingsReceiver gets a broadcast
     * with the command is_location_enable.
     */
    private val reportAvailable = mutableStateOf(reportRepository.isReportAvailable())
    val isReportAvailable: Boolean
        get() = reportAvailable.value

    // derived state (no manual setter)
    val canSubmitReport: State<Boolean> = derivedStateOf {
        // The getters read Compose state, so this recomputes whenever report availability or the
        // location setting changes; locateMeOnMapInternal uses it to choose between the device
        // position and defaultLocation.
        isReportAvailable && isLocationEnabled
    }

    /**
     * Checked once at construction and refreshed only when onLocationPermissionChanged is called.
     */
    private val hasLocationPermission = mutableStateOf(checkLocationPermission())
    val isLocationPermissionGranted: Boolean
        get() = hasLocationPermission.value

    val isSending: Boolean
        get() = sending.value

    private fun checkLocationPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            app,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    private val selectedTypeState = mutableStateOf<ReportType?>(null)
    val selectedType: ReportType?
        get() = selectedTypeState.value

    /** Address */
    private val addressTextState = mutableStateOf("")
    val addressText: String
        get() = addressTextState.value
    /**
     * Kept so a new keystroke can cancel a pending autocomplete lookup before it publishes stale
     * suggestions.
     */
    private var addressTextJob: Job? = null
    /**
     * Kept so a newer selection cancels the place lookup of an older one, whose answer would
     * otherwise move the pin afterwards.
     */
    private var addressSelectJob: Job? = null

    val speedCamera: State<Boolean> = derivedStateOf {
        selectedType == ReportType.SPEED_CAMERA
    }

    private val allowedSpeedState = mutableStateOf("")
    val allowedSpeed: String
        get() = allowedSpeedState.value

    private val directionState = mutableStateOf("")
    val direction: String
        get() = directionState.value

    private val descriptionState = mutableStateOf("")
    val description: String
        get() = descriptionState.value

    private val selectedLocationState = mutableStateOf<LatLng?>(null)
    val selectedLocation: LatLng?
        get() = selectedLocationState.value

    private val mapEventState = mutableStateOf<MapEvent?>(null)
    val mapEvent: MapEvent?
        get() = mapEventState.value

    /**
     * Recomputes from the field states read by isFormValid, including isSending, so it turns false
     * while a report is in flight.
     */
    val reportValidity: State<Boolean> = derivedStateOf {
        isFormValid()
    }

    // ---- Address suggestions (autocomplete) ----
    private val addressSuggestionsState = mutableStateOf<List<AddressSuggestion>>(emptyList())
    val addressSuggestions: List<AddressSuggestion>
        get() = addressSuggestionsState.value

    /**
     * Speed and description are optional. Example: type chosen, direction "Nord", address blank
     * gives false.
     */
    private fun isFormValid(): Boolean = !(
            selectedType == null ||
                    direction.isBlank() ||
                    addressText.isBlank() ||
                    isSending)

    /**
     * userInputChanged stays false until a user handler runs, so an address filled in by reverse
     * geocoding at startup alone does not count as input.
     */
    fun hasUserInput(): Boolean {
        return userInputChanged && (
                addressText.isNotBlank() ||
                        selectedType != null ||
                        direction.isNotBlank() ||
                        description.isNotBlank()
                )
    }

    enum class ReportSendState {
        SEND_REPORT_SUCCESS,
        SEND_REPORT_LIMIT_5_MIN,
        SEND_REPORT_FAIL
    }

    private val mutableSendResult = MutableStateFlow<ReportSendState?>(null)
    /**
     * Starts null. StateFlow drops a value equal to the current one, so clearSendResult must be
     * called after handling a result for an identical later result to be delivered again.
     */
    val sendResult: LiveData<ReportSendState?> = mutableSendResult.asLiveData()

    private val locationSettingsReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The broadcast is expected to carry extras; any other command is ignored.
            intent.extras!!.run {
                if (getString("command") == "is_location_enable") {
                    val isEnabled = reportRepository.isReportAvailable()
                    setReportAvailable(isEnabled)
                }
            }
        }
    }

    /**
     * Read from config resources; used when reports cannot be submitted and as the search centre
     * when no pin is set.
     */
    private val defaultLocation: LatLng = LatLng(
        ConfigValues.getDouble(app, R.integer.map_default_lat),
        ConfigValues.getDouble(app, R.integer.map_default_lng)
    )

    init {
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app; the registration is
        // paired with unregisterReceiver in onCleared.
        ContextCompat.registerReceiver(
            app,
            locationSettingsReceiver,
            IntentFilter("com.innomos.android.ams.de.ams.android.utils.settingschange"),
            Context.RECEIVER_NOT_EXPORTED
        )

        locationClient.start()
        locationRepository.start()

        // Runs after both sources are started; it reads canSubmitReport as it stands at launch.
        locateMeOnMap()

        // Collection runs until viewModelScope is cancelled when the ViewModel is cleared.
        viewModelScope.launch {
            locationRepository.observeLocationEnabled().collect { enabled ->
                locationEnabled.value = enabled
            }
        }
    }

    /**
     * Set to true by the user handlers and never reset in this class.
     */
    private var userInputChanged: Boolean = false

    fun clearSendResult() {
        mutableSendResult.value = null
    }

    fun onTypeSelected(selectedType: ReportType) {
        userInputChanged = true
        setSelectedType(selectedType)
    }

    fun onPinMoved(pin: LatLng) {
        userInputChanged = true
        setSelectedLocation(pin)
        // Passes the pin just stored, so the lookup and the later staleness check compare against
        // the same value.
        detectAddressForSelectedLocation(selectedLocation)
    }

    fun onAllowedSpeedChanged(newAllowedSpeed: String) {
        userInputChanged = true
        setAllowedSpeed(newAllowedSpeed)
    }

    fun onDirectionChangeByUser(value: String) {
        userInputChanged = true
        setDirection(value)
    }

    fun onDescriptionChangeByUser(value: String) {
        userInputChanged = true
        setDescription(value)
    }

    fun onLocationPermissionChanged() {
        setLocationPermissionGranted(checkLocationPermission())
    }

    fun onMapEventProcessed(mapEventProcessed: MapEvent) {
        // Only the event the UI handled is cleared; if a newer event was posted meanwhile it stays
        // pending.
        if (mapEvent == mapEventProcessed) {
            setMapEvent(null)
        }
    }

    fun onAddressConfirmedByUser() {
        viewModelScope.launch {
            // A null result clears the pin and posts no map event.
            val loc = selectedLocation ?: defaultLocation
            val latLng = addressRepository.resolveAddressLocation(loc, addressText)
            setSelectedLocation(latLng)
            if (latLng != null) {
                setMapEvent(MapEvent.LocationChanged(latLng))
            }
        }
    }

    fun onAddressItemSelected(selectedAddress: AddressSuggestion) {
        // The text is shown at once, while the coordinates arrive later; this path does not set
        // userInputChanged.
        setAddressText(selectedAddress.text)
        addressSelectJob?.cancel()
        addressSelectJob = viewModelScope.launch {
            val latLng = addressRepository.fetchPlaceLocation(selectedAddress.prediction)
            setSelectedLocation(latLng)
            if (latLng != null) {
                setMapEvent(MapEvent.LocationChanged(latLng))
            }
        }
    }

    fun onAddressTextChangeByUser(newAddress: String) {
        userInputChanged = true

        setAddressText(newAddress)

        //check if maps/places is approved:
        if (UsercentricsHelper.getMapsPlacesStatus() == UsercentricsHelper.ConsentStatus.APPROVED) {

            // Cancelled before the length check, so shortening the text below three characters
            // also drops a pending lookup, while earlier suggestions stay shown.
            addressTextJob?.cancel()

            // Example: "Ber" schedules a lookup, "Be" does not.
            if (newAddress.length >= 3) {
                addressTextJob = viewModelScope.launch {
                    // debounce user typing
                    delay(1000)
                    // Read after the pause, so a pin moved during the delay is used as the search
                    // centre.
                    val loc = selectedLocation ?: defaultLocation
                    val predictions = addressRepository.fetchAutocompletePredictions(loc, newAddress)
                    // getFullText(null) returns the full text without style spans.
                    val addresses = predictions.map { prediction ->
                        AddressSuggestion(prediction.getFullText(null).toString(), prediction)
                    }
                    setAddressSuggestions(addresses)
                }
            }
        }
    }

    // Setter functions
    fun setAddressText(addressText: String) {
        addressTextState.value = addressText
    }

    fun setAllowedSpeed(allowedSpeed: String) {
        allowedSpeedState.value = allowedSpeed
    }

    fun setAddressSuggestions(addressSuggestions: List<AddressSuggestion>) {
        addressSuggestionsState.value = addressSuggestions
    }

    fun setDescription(description: String) {
        descriptionState.value = description
    }

    fun setLocationEnabled(locationEnabled: Boolean) {
        this.locationEnabled.value = locationEnabled
    }

    fun setDirection(direction: String) {
        directionState.value = direction
    }

    fun setReportAvailable(reportAvailable: Boolean) {
        this.reportAvailable.value = reportAvailable
    }

    fun setLocationPermissionGranted(locationPermissionGranted: Boolean) {
        this.hasLocationPermission.value = locationPermissionGranted
    }

    fun setMapEvent(mapEvent: MapEvent?) {
        mapEventState.value = mapEvent
    }

    fun setSelectedLocation(selectedLocation: LatLng?) {
        selectedLocationState.value = selectedLocation
    }

    fun setSelectedType(selectedType: ReportType) {
        selectedTypeState.value = selectedType
    }

    private fun setSending(sending: Boolean) {
        this.sending.value = sending
    }

    fun applyLocation(location: LatLng?) {
        // A null position, for example when the device position is unknown, leaves the pin where
        // it was.
        if (location != null) {
            setSelectedLocation(location)
            detectAddressForSelectedLocation(selectedLocation)
        }
    }

    fun locateMeOnMap() {
        viewModelScope.launch {
            locateMeOnMapInternal()
        }
    }

    private suspend fun locateMeOnMapInternal() {
        // When reports cannot be submitted the device is not queried at all.
        val currentLocation = if (!canSubmitReport.value) {
            defaultLocation
        } else {
            locationClient.currentLocation()
        }
        applyLocation(currentLocation)
    }

    fun detectAddressForSelectedLocation(location: LatLng?) {
        if (location != null) {
            // The map event is posted before the lookup, so the map follows the pin even if
            // geocoding fails. An answer for a pin that has moved on since is dropped.
            setMapEvent(MapEvent.LocationChanged(location))

            // From Android 13 the listener overload answers asynchronously; older versions use the
            // blocking call on the IO dispatcher.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                //with Android 13+ the implementation changed
                try {
                    geocoder.getFromLocation(location.latitude, location.longitude, 1) {
                        if (it.isNotEmpty() && location == selectedLocation) {
                            formatAddress(it[0])
                        }
                    }
                } catch (e: IOException) {
                    Logger.log(RuntimeException(e))
                    e.printStackTrace()
                }
            } else {
                viewModelScope.launch {
                    val addressList = withContext(Dispatchers.IO) {
                        @Suppress("DEPRECATION", "BlockingMethodInNonBlockingContext")
                        try {
                            // The older blocking call may return null, which is treated as no
                            // result.
                            geocoder.getFromLocation(location.latitude, location.longitude, 1)
                                ?: emptyList<Address>()
                        } catch (e: IOException) {
                            Logger.log(RuntimeException(e))
                            e.printStackTrace()
                            emptyList<Address>()
                        }
                    }

                    // Back on the main dispatcher here, so the staleness check and state write run
                    // there.
                    if (addressList.isNotEmpty() && location == selectedLocation) {
                        formatAddress(addressList[0])
                    }
                    // off 'Dispatchers.IO'
                }
            }
        }
    }

    fun formatAddress(address: Address) {
        // Removes every digit from the first line, house and postal numbers alike. Example:
        // "Hauptstraße 12, 10115 Berlin, Germany" becomes "Hauptstraße , Berlin, Germany" before
        // trimming.
        var addressText = address.getAddressLine(0).replace("[0-9]".toRegex(), "")
        addressText = addressText.trim { it <= ' ' }
        var addressPostalCode = ""
        if (address.postalCode != null) {
            addressPostalCode = address.postalCode + ", "
        }
        var addressLocality = ""
        if (address.locality != null) {
            addressLocality = address.locality + ", "
        }
        // Falls back to "Deutschland" when the geocoder gives no country name.
        var addressCountry = address.countryName
        if (addressCountry == null) {
            addressCountry = "Deutschland"
        }
        // Missing parts leave their spaces in place. Example: postal code 10115, locality Berlin
        // and country Germany give "…, 10115,  Berlin,  Germany".
        this.setAddressText("$addressText, $addressPostalCode $addressLocality $addressCountry")
    }

    override fun onCleared() {
        super.onCleared()
        // Stops both location sources started in init; jobs in viewModelScope are cancelled by the
        // framework, the two address jobs are cancelled explicitly here.
        locationClient.stop()
        locationRepository.stop()

        addressTextJob?.cancel()
        addressSelectJob?.cancel()

        // Must match the registration in init; unregistering a receiver that was not registered
        // throws.
        app.unregisterReceiver(locationSettingsReceiver)
    }

    fun sendTrafficReport() {
        viewModelScope.launch {
            // Sets isSending, which makes isFormValid and reportValidity false until the send
            // finishes.
            setSending(true)

            // selectedType must be set before calling, as the !! throws otherwise; callers are
            // expected to check reportValidity first.
            val result = reportSender.send(
                type = selectedType!!,
                address = addressText,
                direction = direction,
                description = description,
                allowedSpeed = allowedSpeed
            )

            // On success only direction, speed and description are cleared. Type and address stay
            // for a follow-up report. Any other result leaves sendResult unchanged.
            when (result) {
                ReportResult.Added -> {
                    setDirection("")
                    setAllowedSpeed("")
                    setDescription("")

                    mutableSendResult.value = ReportSendState.SEND_REPORT_SUCCESS
                }

                ReportResult.Limit5Min ->
                    mutableSendResult.value =
                        ReportSendState.SEND_REPORT_LIMIT_5_MIN

                ReportResult.Fail ->
                    mutableSendResult.value =
                        ReportSendState.SEND_REPORT_FAIL

                else -> Unit
            }

            // Cleared after every result branch, so the form becomes valid again once sending
            // ends.
            setSending(false)
        }
    }
}
