/*
 * Hosts the three alarm editing pages in one Compose tree and switches between them through a
 * saved page number. All reads and edits go through AlarmDetailsViewModel. The activity closes
 * once saving or deleting has been called, when the user closes it, or when the view model's
 * finished value turns true.
 */
package de.telbevex.android.app2.view.alarm

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import app.alarm.AlarmDescriptionScreen
import app.alarm.AlarmDetailsViewModel
import app.alarm.AlarmOverviewScreen
import app.alarm.AlarmSoundScreen
import de.telbevex.android.app2.view.common.BaseActivity
import ui.AppScaffold

/**
 * Creates (extra newAlarm) or edits (extra alarmId) an alarm: the overview with time and days, and
 * from there its sound and its title. Closes when saved or deleted, or when the view model finds
 * no such alarm.
 */
class AlarmDetailsActivity : BaseActivity() {

    /**
     * Scoped to this activity, so edits made so far outlive a configuration change.
     */
    private val viewModel: AlarmDetailsViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only a true value closes the activity; false is ignored.
        viewModel.finished.observe(this) { if (it) finish() }
        setContent {
            AppScaffold(showToolbar = false) {
                // The page is saved as an Int, so the open sub-page is restored after recreation.
                var page by rememberSaveable { mutableStateOf(OVERVIEW) }
                // The preview is stopped on every return to the overview, so a sound started on
                // the sound page is not left playing.
                val back = { viewModel.stopPreview(); page = OVERVIEW }
                // Active only off the overview; on the overview, system back reaches the activity
                // and closes it.
                BackHandler(page != OVERVIEW, back)
                when (page) {
                    SOUND -> AlarmSoundScreen(
                        true, viewModel.isPreviewing(), viewModel.getSelectedSound(), viewModel.getAlarmSounds(),
                        viewModel::selectSound, {}, back, viewModel.isVibrating(), viewModel::onVibrateChanged
                    )
                    // Every name change goes straight to the view model; back only switches the
                    // page.
                    TITLE -> AlarmDescriptionScreen(viewModel.getAlarmName(), viewModel::onNameChanged, back)
                    else -> AlarmOverviewScreen(
                        hours = viewModel.getTimeOfDay().hours,
                        minutes = viewModel.getTimeOfDay().minutes,
                        isDefaultSound = viewModel.getSelectedSound()?.ringtone?.isDefault() ?: true,
                        ringtone = viewModel.getSelectedSound(),
                        onHoursChanged = viewModel::onHourChanged,
                        onMinutesChanged = viewModel::onMinuteChanged,
                        alarmDescription = viewModel.getAlarmName(),
                        selectedDays = viewModel.getSelectedDays(),
                        allowDeleting = !viewModel.isNewAlarmFlag(),
                        toggleDay = viewModel::toggleDay,
                        onChooseAlarmSound = { page = SOUND },
                        onEditAlarmDescription = { page = TITLE },
                        onSaveAlarm = { viewModel.saveAlarm(); finish() },
                        onDeleteAlarm = { viewModel.deleteAlarm(); finish() },
                        onClose = { finish() },
                    )
                }
            }
        }
    }

    /**
     * If no sound is selected, or it has no ringtone, the overview treats it as the default sound.
     */
    companion object {
        private const val OVERVIEW = 0
        private const val SOUND = 1
        private const val TITLE = 2

        /**
         * The extra newAlarm marks a new alarm, for which the overview hides deleting.
         */
        fun newIntent(context: Context) = Intent(context, AlarmDetailsActivity::class.java).putExtra("newAlarm", true)

        /**
         * Opens an existing alarm by its id.
         */
        fun newIntent(context: Context, alarmId: Int) = Intent(context, AlarmDetailsActivity::class.java).putExtra("alarmId", alarmId)
    }
}
