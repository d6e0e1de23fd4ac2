package data

import de.telbevex.android.app2.R
import de.telbevex.android.app2.view.AMSApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import java.net.HttpURLConnection
import java.net.URL

/** A song of a channel's playlist: when it played (time) and how long it is (duration). */
data class PlaylistEntry(val title: String, val artist: String, val time: String, val duration: String)

sealed class PlaylistResult {
    object Error : PlaylistResult()
    data class Success(val items: List<PlaylistEntry>) : PlaylistResult()
}

/** The playlist service (R.string.playlist_url): the recently played songs of a playlist key. */
class PlaylistRepository(private val app: AMSApp) {
    suspend fun fetch(key: String): PlaylistResult = withContext(Dispatchers.IO) {
        try {
            val connection = URL(app.getString(R.string.playlist_url, key)).openConnection() as HttpURLConnection
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return@withContext PlaylistResult.Error
            val json = JSONArray(connection.inputStream.bufferedReader().use { it.readText() })
            PlaylistResult.Success((0 until json.length()).map { i ->
                json.getJSONObject(i).run { PlaylistEntry(getString("title"), getString("artist"), getString("time"), getString("duration")) }
            })
        } catch (e: Exception) {
            PlaylistResult.Error
        }
    }
}
