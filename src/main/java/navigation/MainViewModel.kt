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
import de.telbevex.android.app2.R
import de.telbevex.android.manager.BreakingNewsManager
import de.telbevex.android.manager.SettingsManager
import de.telbevex.android.utils.Utils
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import station.Station

/**
 * The main screen's state: the selected tab, whether the player is open, the user's name, the connection
 * and the breaking news shown in the player's cover.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {
    var selectedTab by mutableStateOf(MainTab.Home)
        private set
    private var playerExpanded by mutableStateOf(false)

    /** The user's name as the settings store it, for Home's greeting. */
    var userName by mutableStateOf("")
        private set

    /** True while the device is online. */
    var isOnline by mutableStateOf(Utils.isOnline(application))
        private set

    private val news = MutableStateFlow<Station?>(null)

    /** The breaking news item (its category as the flag, its text as the title), null while there is none. */
    val banner: StateFlow<Station?> = news

    /** Polls the station's breaking news every minute; a news item names no page, so it opens the station's website. */
    val breakingNews = BreakingNewsManager(application) { category, message ->
        news.value = Station(message, flag = category, url = application.getString(R.string.url_website))
    }

    private val connectivity = application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = refreshConnection()
        override fun onLost(network: Network) = refreshConnection()
    }

    fun selectTab(tab: MainTab) {
        selectedTab = tab
    }

    /** Opens (true) or closes (false) the player. */
    fun expandPlayer(expanded: Boolean) {
        playerExpanded = expanded
    }

    fun isPlayerExpanded() = playerExpanded

    /** Removes the breaking news from the player. */
    fun hideBanner() {
        news.value = null
    }

    fun onStarted() = connectivity.registerNetworkCallback(NetworkRequest.Builder().build(), networkCallback)
    fun onStopped() = connectivity.unregisterNetworkCallback(networkCallback)
    fun onResumed() {
        userName = SettingsManager(getApplication()).name
        refreshConnection()
    }

    override fun onCleared() = breakingNews.release()

    private fun refreshConnection() {
        isOnline = Utils.isOnline(getApplication())
    }
}
