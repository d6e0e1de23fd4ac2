/*
 * Tests TrafficViewModel on the traffic data of StationServer, with traffic.url pointed at its
 * /blitzer/ path before each test and cleared after. load() returns the spots directly, while
 * refresh() and location changes finish in the background, so those tests wait with idleUntil.
 * Without locateDevice every distance stays 0 and the state asks for the system permission. The
 * tests cover turning documents into sorted spots, keeping data on a failed load, the parser's
 * failures, the filters and the location options.
 */
package app.traffic

import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonSyntaxException
import de.telbevex.android.app.model.parser.AMSJsonDeserializer
import de.telbevex.android.app2.R
import de.telbevex.android.app2.view.AMSApp
import de.telbevex.android.manager.SettingsManager
import de.telbevex.android.stubs.StationServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TrafficDataTest {
    private val app = ApplicationProvider.getApplicationContext<AMSApp>()

    @Before
    fun startServer() {
        StationServer.start()
        System.setProperty("traffic.url", StationServer.baseUrl + "/blitzer/")
    }

    @After
    fun stopServer() {
        System.clearProperty("traffic.url")
        StationServer.stop()
    }

    @Test
    fun backendDocumentsBecomeSpotsSortedByDistance() {
        locateDevice(app)
        val viewModel = TrafficViewModel(app)
        val spots = viewModel.load()

        // five reports, the two parking houses of the station's region, two speed cameras
        assertEquals(9, spots.size)
        // Ascending by distance from the located device.
        assertEquals(spots.sortedBy { it.distance }, spots)
        val parking = spots.filterIsInstance<ParkingItem>()
        assertEquals(listOf("Parkhaus Jahnplatz, Bielefeld", "Kesselbrink, Bielefeld"), parking.map { it.title })
        assertEquals(listOf(ParkingStatus.FREE, ParkingStatus.ALMOST_FULL), parking.map { it.status })
        // Parking ids come from the data: 1101 and 1102.
        assertEquals(listOf(1101L, 1102L), parking.map { it.id })
        // Free places and capacity read "124 von 400 frei".
        assertEquals("124 von 400 frei", parking[0].getAvailabilityInfo())
        assertTrue(parking[0].infoText.contains("Herforder Straße 8, 33602 Bielefeld"))
        // ALMOST_FULL gives the yellow icon pair.
        assertEquals(IconPair(R.drawable.ic_parking_noroof_yellow, R.drawable.ic_marker_parking_noroof_yellow), parking[1].icons)
        // Under a kilometre in metres, otherwise in kilometres with one decimal: 803 m and 1.1 km.
        assertEquals(listOf("803 m", "1.1 km"), parking.map { formatDistance(it.distance) })

        // This speed camera carries the negative id -1003.
        val camera = spots.filterIsInstance<EventItem>().first { it.id == -1003L }
        assertEquals(listOf("Bielefeld: Detmolder Straße", "stadteinwärts", "Zuletzt gesehen: 16.12.2026 07:30"), listOf(camera.title, camera.subtitle, camera.lastSeenDate))
        assertEquals(SenderKind.CURRENT, camera.sender)
        // It is drawn with the speed 50 marker.
        assertEquals(R.drawable.ic_marker_speed50, camera.icon)

        // Report 1007 is a jam on the A2, with the jam and car icons.
        val jam = spots.filterIsInstance<ReportItem>().first { it.id == 1007L }
        assertEquals(listOf("A2: Hannover", "Stau"), listOf(jam.title, jam.typeString))
        assertEquals(IconPair(R.drawable.ic_traffic_jam_b, R.drawable.ic_traffic_type_car_2), jam.icons)
        assertEquals(R.drawable.ic_marker_stau, jam.icon)
    }

    @Test
    fun aFailedLoadKeepsTheSpotsAndTheTimeOfTheLastGoodOne() {
        val viewModel = TrafficViewModel(app)
        val spots = viewModel.load()
        val updated = viewModel.lastUpdated
        // Points refresh at a path the server does not serve, so the next load fails.
        System.setProperty("traffic.url", StationServer.baseUrl + "/missing/")
        viewModel.refresh()
        // refresh() runs in the background; this waits until it has finished.
        idleUntil { !viewModel.isRefreshing }
        // The failed refresh leaves both the spots and lastUpdated as the good load set them.
        assertEquals(listOf(spots, updated), listOf(viewModel.spots(), viewModel.lastUpdated))
    }

    @Test
    fun anAnswerWithoutItsDocumentIsAParseFailure() {
        // An empty answer gives null, but text that is not JSON throws JsonSyntaxException instead
        // of returning null.
        assertNull(AMSJsonDeserializer().deserializeVerkehr(""))
        assertThrows(JsonSyntaxException::class.java) { AMSJsonDeserializer().deserializeVerkehr("Service Unavailable") }
    }

    @Test
    fun filtersHideTheirKindAndTheParkingChipFollowsTheData() {
        val viewModel = TrafficViewModel(app)
        viewModel.load()
        // The parking chip is offered because the loaded data holds parking houses.
        assertTrue(viewModel.filters.hasParking)
        assertFalse(viewModel.isFilterExpanded)

        // Turning off a filter hides its kind and expands the filter bar.
        viewModel.toggleFilter(FilterType.CAMERA)
        assertFalse(viewModel.spots().any { it is EventItem })
        assertTrue(viewModel.isFilterExpanded)
        viewModel.toggleFilter(FilterType.PARKING)
        // Nine spots minus two cameras minus two parking houses leaves five.
        assertEquals(5, viewModel.spots().size)
        viewModel.toggleFilter(FilterType.CAMERA)
        // With cameras back on, the two cameras return: seven.
        assertEquals(7, viewModel.spots().size)
    }

    @Test
    fun theDeviceLocationNeedsThePermissionAndTheAppSetting() {
        val viewModel = TrafficViewModel(app)
        // Without the system permission every distance stays 0.
        assertEquals(LocationToastState.SYSTEM_PERM_NEEDED, viewModel.options.state)
        assertTrue(viewModel.load().all { it.distance == 0f })

        locateDevice(app)
        // The permission is granted but the app's own setting is off, so location stays disabled
        // and asks for the app setting.
        SettingsManager(app).setLocationState(false)
        viewModel.refreshLocationPermission()
        assertEquals(TrafficViewModel.LocationOptions(false, LocationToastState.APP_PERM_NEEDED), viewModel.options)

        SettingsManager(app).setLocationState(true)
        viewModel.refreshLocationPermission()
        // Once the setting is on, the distances are filled in the background; this waits for the
        // first one.
        idleUntil { viewModel.spots().first().distance > 0f }
        assertTrue(viewModel.options.isEnabled)
        assertTrue(viewModel.spots().all { it.distance > 0f })
    }
}
