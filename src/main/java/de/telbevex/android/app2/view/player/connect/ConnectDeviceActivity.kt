package de.telbevex.android.app2.view.player.connect

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import connect.ConnectDeviceScreen
import connection.DeviceConnection
import de.telbevex.android.app2.view.common.BaseActivity
import ui.AppScaffold

/** The Cast device picker: the devices found; a tap connects one. The system's Cast dialog needs Play services. */
class ConnectDeviceActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DeviceConnection.start(this)
        val castFramework = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS
        setContent {
            val state by DeviceConnection.state.collectAsStateWithLifecycle()
            val devices by DeviceConnection.devices.collectAsStateWithLifecycle()
            AppScaffold {
                ConnectDeviceScreen(state, DeviceConnection.selected, devices, castFramework, { DeviceConnection.connect(it) }, { finish() })
            }
        }
    }
}
