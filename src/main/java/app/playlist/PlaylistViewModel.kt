/*
 * Holds the playlist screen's state in Compose mutable states, so a composable that reads
 * getPlaylist or isLoading recomposes when they change. loadPlaylist starts a fetch in
 * viewModelScope and sets the loading flag for the duration of the fetch. On success it replaces
 * the list.
 */
package app.playlist

import data.PlaylistEntry
import data.PlaylistRepository
import data.PlaylistResult
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.telbevex.android.app2.view.AMSApp
import kotlinx.coroutines.launch

class PlaylistViewModel : ViewModel() {
  val tag = PlaylistViewModel::class.java.simpleName
  private val app = AMSApp.app
  private val repository = PlaylistRepository(app)

  private val loading = mutableStateOf(false)
  private val playlist = mutableStateOf<List<PlaylistEntry>>(emptyList())

  fun getPlaylist(): List<PlaylistEntry> = playlist.value
  fun isLoading(): Boolean = loading.value

  private fun setLoading(value: Boolean) {
    loading.value = value
  }

  private fun setPlaylist(items: List<PlaylistEntry>) {
    playlist.value = items
  }

  fun loadPlaylist(playlistKey: String) {
    viewModelScope.launch {
      setLoading(true)
      // On Error only the flag is cleared and the previous list stays shown. Each call launches
      // its own coroutine, so with overlapping calls the last one to finish sets the list.
      when (val result = repository.fetch(playlistKey)) {
        is PlaylistResult.Error -> setLoading(false)
        is PlaylistResult.Success -> {
          setLoading(false)
          setPlaylist(result.items)
        }
      }
    }
  }
}
