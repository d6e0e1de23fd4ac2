package navigation

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import de.telbevex.android.manager.SettingsManager
import de.telbevex.android.utils.Utils

/** The main screen's state: the selected tab, whether the player is open, the user's name and the connection. */
class MainViewModel(application: Application) : AndroidViewModel(application) {
    var selectedTab by mutableStateOf(MainTab.Home)
        private set
    private var playerExpanded by mutableStateOf(false)

    /** The user's name as the settings store it, for Home's greeting. */
    var homeState by mutableStateOf("")
        private set

    /** True while the device is online. */
    var connectionState by mutableStateOf(Utils.isOnline(application))
        private set

    private val connectivity = application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = refreshConnection()
        override fun onLost(network: Network) = refreshConnection()
    }

    fun selectTab(tab: MainTab) {
        selectedTab = tab
    }

    /** Opens (true) or closes (false) the player. */
    fun switchTab(player: Boolean) = setExpanded(player)
    fun setExpanded(expanded: Boolean) {
        playerExpanded = expanded
    }

    fun isPlayerExpanded() = playerExpanded

    fun onStarted() = connectivity.registerNetworkCallback(NetworkRequest.Builder().build(), networkCallback)
    fun onStopped() = connectivity.unregisterNetworkCallback(networkCallback)
    fun onResumed() {
        homeState = SettingsManager(getApplication()).name
        refreshConnection()
    }

    private fun refreshConnection() {
        connectionState = Utils.isOnline(getApplication())
    }
}
