/*
 * Drives the traffic report screen through its Compose UI under Robolectric. Before each test the
 * StationServer is started, the "traffic.url" system property is pointed at its /blitzer/ path,
 * and the device gets a fresh random installation ID. After each test the property is cleared
 * before the server stops. The test picks a report type, fills in place, direction and speed, and
 * presses send. It then checks the toast, three fields of the newest request that TrafficBackend
 * received, and the emptied form.
 */
package de.telbevex.android.app2.view.traffic.report

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import app.traffic.idleUntil
import de.telbevex.android.app2.R
import de.telbevex.android.stubs.StationServer
import de.telbevex.android.utils.Utils
import java.util.UUID
import de.telbevex.android.stubs.TrafficBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ReportTrafficActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<ReportTrafficActivity>()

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

    @Test
    fun filledFormIsSentAndClearedForTheNextReport() {
        val activity = compose.activity
        // Clicks the type field, then the option labelled R.string.blitzer; the backend later
        // expects this choice as Art "0".
        compose.onNodeWithText(activity.getString(R.string.art)).performClick()
        compose.onNodeWithText(activity.getString(R.string.blitzer)).performClick()
        compose.onNodeWithText(activity.getString(R.string.ort)).performTextInput("Detmolder Straße, 33604 Bielefeld")
        compose.onNodeWithText(activity.getString(R.string.richtung)).performTextInput("stadteinwärts")
        compose.onNodeWithText(activity.getString(R.string.geschwindigkeit)).performTextInput("50")

        // The button text is matched in upper case, as it is shown. performScrollTo brings the
        // button into view, because the filled form may push it below the visible area.
        compose.onNodeWithText(activity.getString(R.string.verkehrsmeldung).uppercase()).performScrollTo().performClick()
        // Sending is asynchronous, so the test idles until a toast exists instead of checking
        // right after the click.
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(activity.getString(R.string.dlg_meldung_sent), ShadowToast.getTextOfLatestToast())
        // Reads three keys from the newest request map; the typed place is not checked here.
        assertEquals(listOf("0", "stadteinwärts", "50"), listOf("Art", "Richtung", "Tempolimit").map { TrafficBackend.received.last()[it] })
        // After a successful send the direction field is emptied, so no node shows the typed text
        // any more.
        compose.onNodeWithText("stadteinwärts").assertDoesNotExist()
    }
}
