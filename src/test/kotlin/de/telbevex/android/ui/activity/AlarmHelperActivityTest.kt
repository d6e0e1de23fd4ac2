package de.telbevex.android.ui.activity

import android.widget.TextView
import de.telbevex.android.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AlarmHelperActivityTest {
    @Test
    fun theLastPageOpensTheMainScreenAndLeavesTheHelp() {
        val activity = Robolectric.buildActivity(AlarmHelperActivity::class.java).setup().get()
        val next = activity.requireViewById<TextView>(R.id.continue_btn)
        repeat(5) { next.performClick(); ShadowLooper.idleMainLooper() }

        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing) // back on the main screen does not return here
        assertTrue(!AlarmHelperActivity.isNeedToShow(activity))
    }
}
