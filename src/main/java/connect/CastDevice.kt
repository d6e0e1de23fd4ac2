package connect

import androidx.mediarouter.media.MediaRouter
import connection.DeviceConnection.ConnectionState

/** A Cast device as the picker lists it, with its MediaRouter route. */
data class CastDevice(val id: String, val name: String, val isEnabled: Boolean, val state: ConnectionState, val route: MediaRouter.RouteInfo?)
