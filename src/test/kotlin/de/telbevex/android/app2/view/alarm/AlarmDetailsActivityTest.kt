/*
 * Drives AlarmDetailsActivity through its compose UI: picking a day, a sound page where a sound
 * previews and vibration toggles, a title page, then saving or deleting. The results are checked
 * in AlarmStore and the shadow AlarmManager. Measurement page views are counted from the
 * IOLSession log tag. ShadowMediaPlayer reports a one-second clip, so previews need no real audio.
 */
package de.telbevex.android.app2.view.alarm

import android.app.AlarmManager
import android.content.Context
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.alarm.AlarmDetailsViewModel
import de.telbevex.android.app2.R
import de.telbevex.android.app2.view.AMSApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import storage.AlarmStore

@RunWith(RobolectricTestRunner::class)
class AlarmDetailsActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val store = AlarmStore(context)

    private fun back(button: Int = R.string.back) = compose.onNodeWithContentDescription(context.getString(button)).performClick()

    @Test
    fun aNewAlarmGetsItsDaysSoundVibrationAndTitleAndIsSavedAndScheduled() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        // Starts the measurement session before the screen opens, so the page views counted below
        // are logged.
        AMSApp.measurement.trackStart()
        val scenario = ActivityScenario.launch<AlarmDetailsActivity>(AlarmDetailsActivity.newIntent(context))
        // The first "M" chip sets day bit 1, as the saved daysOfWeek of 1 confirms.
        compose.onAllNodesWithText("M")[0].performClick()
        compose.onNodeWithText(context.getString(R.string.alarm_sound)).performClick()
        compose.onNodeWithText("Glocken").performClick()
        compose.waitForIdle()
        // Picking Glocken starts a preview in the activity's AlarmDetailsViewModel.
        scenario.onActivity { assertTrue(ViewModelProvider(it)[AlarmDetailsViewModel::class.java].isPreviewing()) }
        // The only toggle on the sound page is vibration; one click turns it off, which the saved
        // vibrate false confirms.
        compose.onNode(isToggleable()).performClick()
        back()
        // The title row is scrolled into view before it is clicked.
        compose.onNodeWithText(context.getString(R.string.alarm_title)).performScrollTo().performClick()
        compose.onNode(hasSetTextAction()).performTextInput("Aufstehen")
        compose.waitForIdle()
        // the title page is counted once, not again for the typed text
        assertEquals(1, ShadowLog.getLogsForTag("IOLSession").count { it.msg.endsWith(": Wecker-Beschreibung") })
        back(R.string.close)
        // Saving stores exactly one alarm, schedules it with AlarmManager and finishes the
        // activity.
        compose.onNodeWithText(context.getString(R.string.alarm_save)).performClick()

        val alarm = store.loadAll().single()
        assertEquals(listOf(1, "assets://ringtones/Glocken.wav", false, "Aufstehen", true),
            listOf(alarm.daysOfWeek, alarm.ringtoneUri, alarm.vibrate, alarm.label, alarm.enabled))
        assertTrue(shadowOf(context.getSystemService(AlarmManager::class.java)).nextScheduledAlarm != null)
        scenario.onActivity { assertTrue(it.isFinishing) }
    }

    @Test
    fun anAlarmOpensWithItsSettingsAndCanBeDeleted() {
        // Alarm 4 at 6:30 with vibration off and days 0b101, the bits the screen shows as "Mo,
        // Mi".
        store.save(4, true, 6, 30, "Arbeit", false, "assets://ringtones/Sanft.wav", 0b101)
        val scenario = ActivityScenario.launch<AlarmDetailsActivity>(AlarmDetailsActivity.newIntent(context, 4))
        compose.onNodeWithText("Arbeit").assertExists()
        compose.onNodeWithText("Mo, Mi").assertExists()
        // Opens the sound page, where the vibration toggle must start off.
        compose.onNodeWithText("Sanft").performClick()
        compose.onNode(isToggleable()).assertIsOff()
        back()
        // Delete empties the store and finishes the activity.
        compose.onNodeWithText(context.getString(R.string.alarm_delete)).performScrollTo().performClick()

        assertTrue(store.loadAll().isEmpty())
        scenario.onActivity { assertTrue(it.isFinishing) }
    }
}
