package app.traffic

import android.Manifest
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Location
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.maps.model.LatLng
import de.telbevex.android.app.model.Event
import de.telbevex.android.app.model.Meldung
import de.telbevex.android.app2.R
import de.telbevex.android.app2.view.AMSApp
import de.telbevex.android.loader.DataFetcher
import de.telbevex.android.manager.SettingsManager
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.persistentListOf
import kotlinx.collections.immutable.toImmutableList
import kotlinx.coroutines.launch

/**
 * The traffic tab's state: the reports, parking houses and speed cameras of the station's traffic
 * backend as spots, filtered and sorted, with their distances from the device; the sub-tab, the
 * selected spot of the detail sheet, and the map's and list's commands.
 */
class TrafficViewModel(application: Application) : AndroidViewModel(application) {

    /** isEnabled: the device location is in use; state: what keeps it off otherwise. */
    data class LocationOptions(val isEnabled: Boolean = false, val state: LocationToastState = LocationToastState.NOT_NEEDED)

    private val app = getApplication<AMSApp>()
    private val mapper = TrafficItemMapper(app)
    private val fetcher = DataFetcher(app, R.raw.park_house_info).apply { start() }
    private var meldungs: List<Meldung> = emptyList()
    private var events: List<Event> = emptyList()
    private var deviceLocation: LatLng? = null

    var displayMode by mutableStateOf(TrafficTab.Map)
        private set
    var selectedSpot by mutableStateOf<TrafficSpot?>(null)
        private set
    var options by mutableStateOf(LocationOptions())
        private set
    var filters by mutableStateOf(TrafficFilterSelection())
        private set
    val isFilterExpanded get() = filters.run { !traffic || !camera || !parking }
    val sortingTypes = SortingType.entries.toList()
    var sortingType by mutableStateOf(SortingType.DISTANCE)
        private set
    var items by mutableStateOf<ImmutableList<TrafficItem>>(persistentListOf())
        private set
    var lastUpdated by mutableStateOf<Long?>(null)
        private set
    var isRefreshing by mutableStateOf(false)
        private set
    var mapEvent by mutableStateOf<MapEvent?>(null)
        private set
    var listEvent by mutableStateOf<ListEvent?>(null)
        private set

    private val settingsReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = refreshLocationPermission()
    }

    init {
        ContextCompat.registerReceiver(app, settingsReceiver, IntentFilter(SettingsManager.SETTINGS_CHANGE), ContextCompat.RECEIVER_NOT_EXPORTED)
        refreshLocationPermission()
    }

    fun setSelectedItem(spot: TrafficSpot?) {
        selectedSpot = spot
    }

    fun selectTab(tab: TrafficTab) {
        displayMode = tab
    }

    fun toggleFilter(type: FilterType) {
        filters = filters.toggle(type)
        showSpots()
    }

    fun selectSorting(type: SortingType) {
        sortingType = type
        showSpots()
    }

    /** The detail sheet's button on the list: the selected spot on the map. */
    fun onPanelPrimaryAction() {
        displayMode = TrafficTab.Map
        selectedSpot?.let { mapEvent = MapEvent.MoveCamera(it.position) }
    }

    /** The detail sheet's button on the map: the selected spot in the list. */
    fun onPanelSecondaryAction() {
        displayMode = TrafficTab.List
        selectedSpot?.let { listEvent = ListEvent.ScrollTo(it.id) }
    }

    fun onMapEventProcessed(event: MapEvent) {
        if (mapEvent == event) mapEvent = null
    }

    fun onListEventProcessed(event: ListEvent) {
        if (listEvent == event) listEvent = null
    }

    /** Reloads when the data is older than [REFRESH_INTERVAL] or was never loaded. */
    fun onRefreshTick() {
        if (lastUpdated.let { it == null || System.currentTimeMillis() - it >= REFRESH_INTERVAL }) refresh()
    }

    /**
     * Loads the reports (with the parking houses) and then the speed cameras. The fetcher runs its
     * jobs one after the other, so the speed cameras' answer ends the refresh. A failed load keeps
     * the spots loaded before.
     */
    fun refresh() {
        if (isRefreshing) return
        isRefreshing = true
        val callback = DataFetcher.UpdateCallback { type, list ->
            viewModelScope.launch {
                if (list != null) {
                    if (type == 1) meldungs = list.filterIsInstance<Meldung>() else events = list.filterIsInstance<Event>()
                    lastUpdated = System.currentTimeMillis()
                }
                if (type == 2) isRefreshing = false
                showSpots()
            }
        }
        fetcher.loadVerkehr(callback, null, 0, false)
        fetcher.loadBlitzer(callback)
    }

    /** Reads again whether the device location may be used, and where the device is. */
    fun refreshLocationPermission() {
        val granted = ContextCompat.checkSelfPermission(app, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val state = when {
            !granted || !app.locationRepo.isLocationEnabled() -> LocationToastState.SYSTEM_PERM_NEEDED
            !SettingsManager(app).isLocationEnable() -> LocationToastState.APP_PERM_NEEDED
            else -> LocationToastState.NOT_NEEDED
        }
        options = LocationOptions(state == LocationToastState.NOT_NEEDED, state)
        if (options.isEnabled) {
            updateLocation(moveMap = false)
        } else {
            deviceLocation = null
            showSpots()
        }
    }

    /** Moves the map to the device. */
    fun locateMe() = updateLocation(moveMap = true)

    fun refreshLocationIfOnMap() {
        if (displayMode == TrafficTab.Map) locateMe()
    }

    private fun updateLocation(moveMap: Boolean) {
        if (!options.isEnabled) return
        viewModelScope.launch {
            val here = app.locationRepo.currentLocation() ?: return@launch
            deviceLocation = here
            if (moveMap) mapEvent = MapEvent.MoveCamera(here)
            showSpots()
        }
    }

    private fun showSpots() {
        val spots = mapper.mapMeldungs(meldungs) + mapper.mapEvents(events)
        deviceLocation?.let { here ->
            val metres = FloatArray(1)
            spots.forEach { spot ->
                Location.distanceBetween(here.latitude, here.longitude, spot.latitude, spot.longitude, metres)
                val km = metres[0] / 1000f
                when (spot) {
                    is EventItem -> spot.distance = km
                    is ParkingItem -> spot.distance = km
                    is ReportItem -> spot.distance = km
                }
            }
        }
        filters = filters.copy(hasParking = spots.any { it is ParkingItem })
        val shown = spots.filter(filters::shows)
        items = when (sortingType) {
            SortingType.DISTANCE -> shown.sortedBy { it.distance }
            SortingType.NAME -> shown.sortedBy { it.title }
        }.map { TrafficItem.Spot(it) }.toImmutableList()
    }

    override fun onCleared() {
        fetcher.interrupt()
        app.unregisterReceiver(settingsReceiver)
    }

    companion object {
        const val REFRESH_INTERVAL = 3 * 60 * 1000L
    }
}
