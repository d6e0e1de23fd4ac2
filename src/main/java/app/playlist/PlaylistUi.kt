/*
 * Draws a playlist screen: a Scaffold whose top bar offers a back action wraps either a centered
 * progress spinner or a lazily built list of entries. Each entry is drawn as a two-row tile
 * followed by a divider. The caller supplies the loading flag, the list and the back callback. The
 * screen keeps no state of its own, so it recomposes only when those inputs change.
 */
package app.playlist

import data.PlaylistEntry
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Divider
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ui.BasicTopBar
import de.telbevex.android.app2.R
import ui.AppScaffold
import theme.IconColors

private val sampleTrack = PlaylistEntry(
  title = "To Build A Home (feat. Patrick Watson and the Grand Orchestra)",
  artist = "The Cinematic Orchestra and Patrick Watson with his friends and teammates",
  time = "5:45",
  duration = "21:30 Uhr",
)

/**
 * Lays out one entry in two rows: the title with the entry's duration to its right, then the
 * artist with its time to its right.
 */
@Composable
private fun playlistItemTile(item: PlaylistEntry) {
  Column(modifier = Modifier.padding(vertical = 10.dp)) {
    // Bottom alignment keeps the duration level with the last line of a title that wraps onto two
    // lines.
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Bottom) {
      // With weight 1 the title takes only the width left after the trailing value. A long title
      // is cut with an ellipsis after two lines instead of pushing the duration off screen.
      Text(
        item.title,
        modifier = Modifier.weight(1F),
        fontSize = 17.sp,
        fontWeight = FontWeight.Medium,
        color = IconColors.titleColor(),
        overflow = TextOverflow.Ellipsis,
        maxLines = 2,
      )
      // Keeps a fixed 10 dp gap between text that fills its space and the trailing value, so the
      // two never touch.
      Spacer(Modifier.width(10.dp))
      Text(item.duration, color = IconColors.subtitleColor())
    }
    Spacer(Modifier.height(7.dp))
    Row(modifier = Modifier.fillMaxWidth()) {
      Text(
        item.artist,
        modifier = Modifier.weight(1F),
        fontSize = 17.sp,
        fontWeight = FontWeight.Normal,
        color = IconColors.titleColor(),
        overflow = TextOverflow.Ellipsis,
        maxLines = 2,
      )
      Spacer(Modifier.width(10.dp))
      Text(item.time, color = IconColors.subtitleColor())
    }
  }
}

@Composable
fun PlaylistContent(
  isLoading: Boolean,
  list: List<PlaylistEntry>,
  onBack: () -> Unit,
) =  Scaffold(
  contentWindowInsets = WindowInsets.systemBars,
  topBar = {
    BasicTopBar(
      titleRes = R.string.playlist_title,
      showBack = true,
      onClose = onBack,
    )
  }
) { contentPadding ->
  AppScaffold {
    // While loading, the spinner replaces the list even if the list already holds entries. When
    // not loading, an empty list shows an empty column.
    if (isLoading)  Box(modifier = Modifier.fillMaxSize()) {
      CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
    } else
    LazyColumn(
      contentPadding = PaddingValues(20.dp),
    ) {
      // A divider follows every item, including the last one.
      items(list) { item ->
        playlistItemTile(item)
        Divider()
      }
    }
  }
}
