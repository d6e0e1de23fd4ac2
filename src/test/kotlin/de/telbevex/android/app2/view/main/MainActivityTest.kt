package de.telbevex.android.app2.view.main

import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import de.telbevex.android.app2.view.AMSApp
import de.telbevex.android.stubs.StationServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<AMSApp>()

    @Before
    fun server() = StationServer.startOnAppPort()

    private lateinit var controller: ActivityController<MainActivity>

    @After
    fun stop() {
        controller.pause().stop().destroy() // the player's events are the app's; no activity is left observing them
        StationServer.stop()
    }

    private fun start(intent: Intent = Intent(app, MainActivity::class.java)) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { controller = it }.get()

    @Test
    fun startsOnHomeBehindTheSplashAsksForConsentAndCountsTheLaunch() {
        val activity = start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        val content = activity.findViewById<View>(android.R.id.content)!!
        assertTrue(content.viewTreeObserver.dispatchOnPreDraw()) // the splash stays: drawing is held back
        compose.onNodeWithText("Hallo!").assertExists()
        compose.onNodeWithText("Verkehr").assertExists()
        assertTrue(ShadowDialog.getLatestDialog().isShowing) // the consent's first layer
        assertEquals(2, app.getSharedPreferences("EVALUATION_SETTINGS", 0).getInt("new_app_launch_counter", 0))
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS)
        assertFalse(content.viewTreeObserver.dispatchOnPreDraw()) // gone after 2 s without Home's page
    }
}
