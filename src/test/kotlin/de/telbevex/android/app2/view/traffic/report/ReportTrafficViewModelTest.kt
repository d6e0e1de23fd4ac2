/*
 * Tests ReportTrafficViewModel directly, with the same server, "traffic.url" and fresh
 * installation ID setup as the activity test. The sent helper turns the model's asynchronous send
 * into a return value. It observes sendResult, triggers the send, waits for a non-null state, then
 * resets the result. The tests cover which fields make a report valid, the five-minute limit, a
 * failing server, and how a moved pin and a geocoded address update the map event and the address
 * text.
 */
package de.telbevex.android.app2.view.traffic.report

import android.location.Address
import app.traffic.idleUntil
import com.google.android.gms.maps.model.LatLng
import de.telbevex.android.app2.view.traffic.report.ReportTrafficViewModel.ReportSendState
import de.telbevex.android.stubs.StationServer
import de.telbevex.android.utils.Utils
import java.util.UUID
import java.util.Locale
import model.ReportType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReportTrafficViewModelTest {

    @Before
    fun startServer() {
        StationServer.start()
        System.setProperty("traffic.url", StationServer.baseUrl + "/blitzer/")
        // a device that has sent no report yet
        Utils.Installation.installationId = UUID.randomUUID().toString()
    }

    @After
    fun stopServer() {
        System.clearProperty("traffic.url")
        StationServer.stop()
    }

    private fun ReportTrafficViewModel.sent(): ReportSendState? {
        var result: ReportSendState? = null
        // result is written only from this observer callback; observeForever needs no lifecycle
        // owner.
        sendResult.observeForever { result = it }
        sendTrafficReport()
        // Waits out the server round trip until the callback has delivered a state.
        idleUntil { result != null }
        // A new LiveData observer receives the current value at once. Without this reset, the next
        // call could return the old state without waiting for its own send.
        return result.also { clearSendResult() }
    }

    @Test
    fun onlyACompleteReportIsSentAndASecondWithinFiveMinutesIsRefused() {
        val viewModel = ReportTrafficViewModel()
        // A model with no input is not valid.
        assertFalse(viewModel.reportValidity.value)
        viewModel.onTypeSelected(ReportType.SPEED_CAMERA)
        viewModel.onAddressTextChangeByUser("Detmolder Straße, 33604 Bielefeld")
        viewModel.onAllowedSpeedChanged("50")
        // Type, address and speed are not enough: validity also needs a direction.
        assertFalse(viewModel.reportValidity.value)
        viewModel.onDirectionChangeByUser("stadteinwärts")
        assertTrue(viewModel.reportValidity.value)
        assertTrue(viewModel.speedCamera.value)

        // The state of the first send is not checked; the send only makes this installation ID a
        // recent sender.
        viewModel.sent()
        // A changed direction still comes from the same installation ID, so the second send is
        // refused with the limit state.
        viewModel.onDirectionChangeByUser("stadtauswärts")
        assertEquals(ReportSendState.SEND_REPORT_LIMIT_5_MIN, viewModel.sent())
        // With the server stopped, the same request gives SEND_REPORT_FAIL instead of the limit
        // state.
        StationServer.stop()
        assertEquals(ReportSendState.SEND_REPORT_FAIL, viewModel.sent())
    }

    @Test
    fun aPinMovesTheMapAndItsAddressLosesTheNumbers() {
        val viewModel = ReportTrafficViewModel()
        viewModel.onPinMoved(LatLng(52.0098, 8.5702))
        // The pin's coordinates come back unchanged inside a LocationChanged map event.
        assertEquals(MapEvent.LocationChanged(LatLng(52.0098, 8.5702)), viewModel.mapEvent)

        viewModel.formatAddress(Address(Locale.GERMANY).apply {
            setAddressLine(0, "Detmolder Straße 12")
            postalCode = "33604"
            locality = "Bielefeld"
        })
        // The house number 12 is dropped from the street, and the parts are joined with the
        // separators shown, double spaces included. A country name appears although none was set
        // on the Address, only its German locale.
        assertEquals("Detmolder Straße, 33604,  Bielefeld,  Deutschland", viewModel.addressText)
    }
}
