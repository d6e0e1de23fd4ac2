package de.telbevex.android.app2.view.player.playlist

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import app.tracking.ScreenTracker
import de.telbevex.android.app2.view.common.BaseActivity
import app.consent.Logger
import app.playlist.PlaylistContent
import app.playlist.PlaylistViewModel
import ui.AppScaffold

/**
 * Shows the playlist whose key is passed in the "playlistKey" extra.
 */
class PlaylistActivity : BaseActivity() {

    companion object Launcher {
        /**
         * Creates an [Intent] for launching the playlist view.
         */
        fun createIntent(context: Context, playlistKey: String) = Intent(context, PlaylistActivity::class.java).apply {
            // The extra name must match the one read in onCreate; otherwise the playlist is never
            // loaded.
            putExtra("playlistKey", playlistKey)
        }
    }

    /**
     * The same instance survives configuration changes, but loadPlaylist is still called on every
     * recreation.
     */
    private val viewModel: PlaylistViewModel by viewModels()

    /*region ======== Lifecycle  ======== */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Get the playlist key from the intent and load the playlist into the view model
        intent.getStringExtra("playlistKey")?.also {
            // Runs only when the extra is present; if it is missing, the error is reported and the
            // screen still renders without loading a playlist.
            viewModel.loadPlaylist(it)
        } ?: Logger.report(IllegalStateException("playlistKey is empty"))

        // Report screen view only on first creation
        if (savedInstanceState == null) ScreenTracker.track("Playlist")

        // Set the content of the view
        setContent {
            AppScaffold {
                // The view model holds the playlist and its state.
                PlaylistContent(
                    list = viewModel.getPlaylist(), isLoading = viewModel.isLoading()
                ) { finish() }
            }
        }
    }

    /*endregion*/
}
