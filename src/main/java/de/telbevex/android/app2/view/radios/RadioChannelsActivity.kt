package de.telbevex.android.app2.view.radios

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import de.telbevex.android.app2.view.common.BaseActivity
import player.RadioChannelsViewModel
import radios.RadioChannelList
import ui.AppScaffold

/**
 * Activity for displaying the radio channel list.
 * Hint: The channels flow of the view model is collected so that new data causes a recomposition.
 */
class RadioChannelsActivity : BaseActivity() {

    /**
     * The same instance survives configuration changes, so the channel data and the selected
     * channel are kept when the activity is recreated.
     */
    private val viewModel: RadioChannelsViewModel by viewModels()

    /*region ======== Lifecycle  ======== */

    override fun onCreate(savedInstanceState: Bundle?) {
        // No intent extras are read. Data shows up only through the channels flow collected in
        // setContent, and only while the screen is at least started.
        super.onCreate(savedInstanceState)

        // Set the content of the view
        setContent {
            // Hint: Collect the flow here to trigger the rendering when new data is available.
            viewModel.channels.collectAsStateWithLifecycle().value

            // Render the channel list
            AppScaffold {
                // Render the channel list page.
                // The view model holds the data of the radio channel list.
                RadioChannelList(
                    state = viewModel.channelsState.value,
                    currentChannelId = viewModel.selectedChannelId,
                    onChannelClick = {
                        viewModel.selectChannel(it)
                        // Close the channel list after a channel was selected.
                        finish()
                    },
                    onSetAutoPlay = { viewModel.setAutoPlay(it) },
                    onSetFavorite = { viewModel.setFavorite(it) },
                    onSearch = {
                        finish()
                    },
                )
            }
        }
    }

}
