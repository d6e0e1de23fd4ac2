package connection

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The connection to a Cast device: the state of the one chosen and its volume (0..1). */
object DeviceConnection {
    enum class ConnectionState { CONNECTED, CONNECTING, DISCONNECTED }

    internal val connectionState = MutableStateFlow(ConnectionState.DISCONNECTED)
    val state: StateFlow<ConnectionState> = connectionState

    var volume = 0.5f
        private set

    /** Changes the connected device's volume by [delta]; false when no device is connected. */
    fun changeVolume(delta: Float): Boolean {
        if (state.value != ConnectionState.CONNECTED) return false
        volume = (volume + delta).coerceIn(0f, 1f)
        return true
    }
}
