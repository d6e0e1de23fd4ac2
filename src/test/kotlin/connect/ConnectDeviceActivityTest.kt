/*
 * Runs the cast flow against stubs: CastDevices is added as a MediaRouter provider that lists
 * devices, StationServer serves streams and the iTunes search path, and RadioChannelsViewModel
 * plays a channel locally. The test taps a device in ConnectDeviceActivity and follows
 * DeviceConnection through connecting, connected and disconnected. Along the way it checks that
 * the local Radio.player gives way to the device and comes back after disconnect.
 * DeviceConnection, Radio.player and the lifecycle factory are static state, so setup and teardown
 * reset what the next test would otherwise inherit.
 */
package connect

import android.app.Application
import android.os.Looper
import android.view.KeyEvent
import android.widget.Button
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.mediarouter.media.MediaRouter
import androidx.test.core.app.ApplicationProvider
import connection.DeviceConnection
import connection.DeviceConnection.ConnectionState
import de.telbevex.android.app2.view.main.MainActivity
import de.telbevex.android.app2.view.player.connect.ConnectDeviceActivity
import de.telbevex.android.stubs.CastDevices
import de.telbevex.android.stubs.ItunesSearch
import de.telbevex.android.stubs.StationServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import player.Radio
import player.RadioChannelsViewModel
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ConnectDeviceActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun server() {
        // Lifecycle keeps the first test's Application in a static factory; each test has its own, as a device has one.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        StationServer.startOnAppPort()
        // Points the itunes.search.url property at the stub's search path; @After clears it so it
        // cannot leak into other tests.
        System.setProperty("itunes.search.url", StationServer.baseUrl + ItunesSearch.PATH)
    }

    @After
    fun stop() {
        System.clearProperty("itunes.search.url")
        StationServer.stop()
    }

    @Test
    fun aDeviceTappedConnectsPlaysTheRadioAndTakesTheVolumeKeysUntilDisconnected() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val devices = CastDevices(app)
        MediaRouter.getInstance(app).addProvider(devices)
        val radio = RadioChannelsViewModel(app)
        // Selecting a channel before any device is connected starts the local player, which the
        // next line requires.
        radio.selectChannel("hits")
        assertNotNull(Radio.player)
        Robolectric.buildActivity(ConnectDeviceActivity::class.java).setup()
        compose.onNodeWithText("Wohnzimmer").assertExists()
        compose.onNodeWithText("Küche").performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ConnectionState.CONNECTING, DeviceConnection.state.value)
        // Connecting takes looper time: right after the tap the state is CONNECTING, and it is
        // CONNECTED only after one second of main-looper time has passed.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        assertEquals(ConnectionState.CONNECTED, DeviceConnection.state.value)
        assertEquals("Küche", DeviceConnection.selected?.name)
        // the device plays the channel instead of this one
        assertTrue(devices.playing["Küche"]!!.contains("/stream/hits_"))
        // Once the device plays, the local player is gone (null) rather than paused, and a later
        // channel change is sent to the device as its stream URL.
        assertNull(Radio.player)
        radio.selectChannel("carnival")
        assertTrue(devices.playing["Küche"]!!.contains("/stream/carnival_"))
        // the header names the connected device too
        compose.onAllNodesWithText("Küche").assertCountEquals(2)

        // the main screen offers the volume keys to the player first, which hands them to the device
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // A true result means MainActivity consumed the key; after the looper runs, the stub
        // records 11 as the volume for Küche while the view model still reports CONNECTED.
        assertTrue(main.get().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(11, devices.volumes["Küche"])
        assertEquals(ConnectionState.CONNECTED, radio.uiState.value.deviceConnectionState)
        // The main activity is torn down before the test returns to the connect screen's compose
        // content.
        main.pause().stop().destroy()

        // the header opens the route dialog, whose Disconnect brings the radio back to this device
        compose.onAllNodesWithText("Küche")[0].performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // button2 is the dialog's negative button, used here as Disconnect; afterwards the stub
        // plays nothing and the local player is back and playing.
        ShadowDialog.getLatestDialog().findViewById<Button>(android.R.id.button2)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ConnectionState.DISCONNECTED, DeviceConnection.state.value)
        assertTrue(devices.playing.isEmpty())
        assertNotNull(Radio.player)
        assertTrue(radio.playbackState.isPlaying)
        // Stops local playback so it does not carry into other tests through the static
        // Radio.player.
        radio.stop()
    }
}
