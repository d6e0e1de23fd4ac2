/*
 * Shows the Cast devices that DeviceConnection reports and connects the one the user taps.
 */
package de.telbevex.android.app2.view.player.connect

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import connect.ConnectDeviceScreen
import connection.DeviceConnection
import de.telbevex.android.app2.view.common.BaseActivity
import ui.AppScaffold

/** The Cast device picker: the devices found; a tap connects one; the header opens the system's route dialog. */
class ConnectDeviceActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Started before setContent, so it runs before the screen first collects state and
        // devices.
        DeviceConnection.start(this)
        setContent {
            // Collection pauses while the activity is below STARTED and resumes afterwards.
            val state by DeviceConnection.state.collectAsStateWithLifecycle()
            val devices by DeviceConnection.devices.collectAsStateWithLifecycle()
            AppScaffold {
                ConnectDeviceScreen(state, DeviceConnection.selected, devices, onDeviceClick = { DeviceConnection.connect(it) }, onBackClick = { finish() })
            }
        }
    }
}
