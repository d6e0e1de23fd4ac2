/*
 * Drives MainActivity end to end under Robolectric. Each test builds the activity from an intent
 * through start, and model reads view models through the activity's ViewModelProvider. Tests then
 * check the Compose tree, found by an empty compose rule, and Android-side effects: dialogs,
 * started intents, requested permissions, toasts and log lines. A local station server is started
 * before each test and stopped after it, and a system property points the search endpoint at it,
 * so network-backed screens load from it. The controller field is set only by start and used by
 * stop, model and newIntent, so every test must call start before any of those.
 */
package de.telbevex.android.app2.view.main

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import app.alarm.AlarmViewModel
import app.lifecycle.ShadowAppUpdateManagerFactory
import app.traffic.TrafficViewModel
import app.traffic.idleUntil
import app.traffic.locateDevice
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import de.telbevex.android.app.alarmclock.Alarm
import de.telbevex.android.app2.R
import de.telbevex.android.app2.view.AMSApp
import de.telbevex.android.manager.BreakingNewsManager
import de.telbevex.android.manager.SettingsManager
import de.telbevex.android.stubs.BreakingNews
import de.telbevex.android.stubs.ItunesSearch
import de.telbevex.android.stubs.StationServer
import hints.HelpHintStore
import navigation.MainTab
import navigation.MainViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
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
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import player.RadioChannelsViewModel
import storage.AlarmStore
import java.util.concurrent.TimeUnit

/**
 * The qualifiers fix the screen at 360 by 800 dp for every test in the class, so layout-dependent
 * checks see the same size each run.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class MainActivityTest {
    /**
     * An empty compose rule creates no activity of its own. It attaches to the Compose content of
     * whatever activity start builds, so node queries only work after start.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * A getter, so each access returns the Application of the running test rather than one
     * captured earlier.
     */
    private val app get() = ApplicationProvider.getApplicationContext<AMSApp>()

    @Before
    fun server() {
        // Lifecycle keeps the first test's Application in a static factory; each test has its own, as a device has one.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // Started before any activity is built, so requests the activity sends during setup find
        // the server.
        StationServer.startOnAppPort()
        // The path of ItunesSearch on the local server becomes the search URL; stop clears the
        // property so no later test inherits it.
        System.setProperty("itunes.search.url", StationServer.baseUrl + ItunesSearch.PATH)
    }

    /**
     * Set by start. Because it is lateinit, stop throws if a test never called start.
     */
    private lateinit var controller: ActivityController<MainActivity>

    /**
     * Undoes server in reverse: the activity's lifecycle ends first, then the property and the
     * server are cleared.
     */
    @After
    fun stop() {
        controller.pause().stop().destroy() // the player's events are the app's; no activity is left observing them
        System.clearProperty("itunes.search.url")
        StationServer.stop()
    }

    /**
     * Defaults to an explicit intent for MainActivity. setup takes the activity through create,
     * start, post-create, resume and visible, and the controller is kept for stop, model and
     * newIntent.
     */
    private fun start(intent: Intent = Intent(app, MainActivity::class.java)) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { controller = it }.get()

    /**
     * Using the activity as the owner returns the very instances its screens use, so for example
     * model<MainViewModel>() sees selectedTab change after a tab click.
     */
    private inline fun <reified T : ViewModel> model() = ViewModelProvider(controller.get())[T::class.java]

    /**
     * Fails if no dialog has been shown yet or if the latest one is not an AlertDialog.
     */
    private fun latestAlertDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Clicks a button of the latest dialog, e.g. DialogInterface.BUTTON_NEUTRAL, then idles the
     * main looper so work posted by the click has run before the caller asserts.
     */
    private fun answer(button: Int) {
        latestAlertDialog().getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun startsOnHomeBehindTheSplashAsksForConsentAndCountsTheLaunch() {
        // Launches through the package's launcher intent, as a home-screen start would, rather
        // than the default explicit intent.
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

    @Test
    fun tabsSwitchTheHelpShowsOnceAndBackReturnsHome() {
        val activity = start()
        val main = model<MainViewModel>()
        // Captured before switching tabs so the help dialog that follows can be told apart from
        // the consent dialog shown at launch.
        val consent = ShadowDialog.getLatestDialog()
        compose.onNodeWithText("Verkehr").performClick()
        assertEquals(MainTab.Traffic, main.selectedTab)
        val help = latestAlertDialog()
        assertNotSame(consent, help)
        // Tapping the help text starts a view of the help URL, dismisses the dialog and records in
        // HelpHintStore that help was seen.
        help.findViewById<TextView>(R.id.helpTextcontainer)!!.performClick()
        assertEquals(app.getString(R.string.help_screen_url), shadowOf(activity).nextStartedActivity.dataString)
        assertFalse(help.isShowing)
        assertFalse(HelpHintStore.shouldShowHelp(app))

        compose.onNodeWithText("Radio").performClick()
        assertEquals(MainTab.Radio, main.selectedTab)
        compose.onNodeWithText("Website").performClick()
        assertEquals(MainTab.Website, main.selectedTab)
        // Once help has been seen, the Radio and Website tabs open no new dialog: the latest
        // dialog is still the help one.
        assertSame(help, ShadowDialog.getLatestDialog())
        // Back from a tab other than Home selects Home instead of leaving the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(MainTab.Home, main.selectedTab)
        compose.onNodeWithText("Hallo!").assertExists()
    }

    @Test
    fun aSelectedSpotOpensTheSheetAndCollapsingItDeselects() {
        // Runs before start, so whatever it sets up for the device is in place when the traffic
        // screen first loads.
        locateDevice(app)
        start()
        val traffic = model<TrafficViewModel>()
        compose.onNodeWithText("Verkehr").performClick()
        answer(DialogInterface.BUTTON_NEUTRAL) // the help
        // The list and its entries only exist after a refresh has ended with items, so the clicks
        // below must wait for that.
        idleUntil { !traffic.isRefreshing && traffic.items.isNotEmpty() }
        // More than one node carries the list label, and onLast picks the last of them.
        compose.onAllNodesWithText(app.getString(R.string.list)).onLast().performClick()
        compose.onNodeWithText("Kesselbrink, Bielefeld").performClick()
        compose.onNodeWithText("Fast voll 12 von 250 frei").assertExists() // the sheet's panel
        // Swiping the panel down collapses the sheet, and the view model clears the selected spot
        // in response.
        compose.onNodeWithText("Fast voll 12 von 250 frei").performTouchInput { swipeDown() }
        // Lets the collapse and the state change it causes settle before the check.
        compose.waitForIdle()
        assertNull(traffic.selectedSpot)
    }

    @Test
    fun shareAndLivestreamLinksOpenThePlayerOnTheirChannel() {
        val share = Intent(Intent.ACTION_VIEW, Uri.parse("https://${app.getString(R.string.main_url)}/share/hits"))
        // Resolving through the package manager checks that the manifest routes this link to
        // MainActivity, not only that the activity handles it once started.
        assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(share, 0)!!.activityInfo.name)
        start(share)
        val player = model<RadioChannelsViewModel>()
        assertEquals("hits", player.selectedChannelId)
        // A share link expands the player as well as choosing the link's channel.
        assertTrue(model<MainViewModel>().isPlayerExpanded())

        // newIntent hands a second link to the running activity, as when a link is tapped while
        // the app is open. The livestream path selects the channel with id main.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://${app.getString(R.string.main_url)}/play/livestream")))
        assertEquals("main", player.selectedChannelId)
    }

    @Test
    fun tabTagsOpenTheAlarmsOrThePlayerAndAnUnknownOneIsOnlyLogged() {
        start(Intent(app, MainActivity::class.java).putExtra("select_tab_by_tag", "open_alarms"))
        val main = model<MainViewModel>()
        assertEquals(MainTab.Alarm, main.selectedTab)

        MainActivity.start(app, Alarm(1, 0, null, false, "", null, null, 5), "open_player") // as the ringing alarm does
        // MainActivity.start launches through the context, so the intent it built is read back
        // from the application's shadow and given to the running activity.
        controller.newIntent(shadowOf(app).nextStartedActivity)
        assertTrue(main.isPlayerExpanded())

        // An unknown tag is only logged under AMS and leaves the selected tab at Alarm.
        controller.newIntent(Intent(app, MainActivity::class.java).putExtra("select_tab_by_tag", "open_news"))
        assertTrue(ShadowLog.getLogsForTag("AMS").any { it.msg == "Unknown screen to open: open_news" })
        assertEquals(MainTab.Alarm, main.selectedTab)
    }

    @Test
    fun permissionAnswersShowTheirRationaleOrGoOnToTheNextStep() {
        val activity = start()
        val requests = shadowOf(activity)
        // Setup alone has already sent a permission request. Its code, 1007, is the one the denial
        // below answers.
        assertEquals(1007, requests.lastRequestedPermission.requestCode)
        // With the rationale flagged as due, a denial leads to the rationale dialog instead of
        // straight to the next request.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true)
        activity.onRequestPermissionsResult(1007, arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(app.getString(R.string.permission_rationale_notifications), latestAlertDialog().findViewById<TextView>(android.R.id.message)!!.text)
        // Declining the rationale marks the user as informed in the app preferences and moves on
        // to requesting fine location.
        answer(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(activity.appPreferences().isInformed())
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, requests.lastRequestedPermission.requestedPermissions[0])

        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true)
        // Same path for code 1006. Here the positive answer asks again, so the last request
        // carries 1006.
        activity.onRequestPermissionsResult(1006, arrayOf(Manifest.permission.READ_PHONE_STATE), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(app.getString(R.string.read_phone_state_rationale), latestAlertDialog().findViewById<TextView>(android.R.id.message)!!.text)
        answer(DialogInterface.BUTTON_POSITIVE)
        assertEquals(1006, requests.lastRequestedPermission.requestCode)

        // A grant for code 1005 shows a toast with the notification promise rather than a dialog.
        activity.onRequestPermissionsResult(1005, arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(app.getString(R.string.notification_promise), ShadowToast.getTextOfLatestToast())
    }

    @Test
    @Config(shadows = [ShadowAppUpdateManagerFactory::class], instrumentedPackages = ["com.google.android.play.core.appupdate"])
    fun aDownloadedUpdateAsksForARestartThatInstallsIt() {
        val store = FakeAppUpdateManager(app).apply { setUpdateAvailable(42) }
        // Set before start, because the activity takes its update manager during setup.
        ShadowAppUpdateManagerFactory.manager = store
        start()
        assertTrue(store.isConfirmationDialogVisible)
        // These calls step the manager through acceptance, download start and completion. After an
        // idle, the activity's dialog appears, and its positive button leads the manager to show
        // its install splash.
        store.userAcceptsUpdate()
        store.downloadStarts()
        store.downloadCompletes()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.no_more_data), latestAlertDialog().findViewById<TextView>(android.R.id.message)!!.text)
        answer(DialogInterface.BUTTON_POSITIVE)
        assertTrue(store.isInstallSplashScreenVisible)
    }

    @Test
    fun comingBackRereadsTheNameAndAlarmsAndEndingAutoQualityShowsTheDialog() {
        start()
        SettingsManager(app).setName("Anna")
        AlarmStore(app).save(1, false, 6, 30, "Arbeit", false, null, 0)
        // Pause, stop, restart and resume make the activity reread the name and the alarms written
        // while it ran, so the greeting and the alarm list show the new data.
        controller.pause().stop().restart().resume()
        compose.onNodeWithText("Hallo Anna!").assertExists()
        assertEquals(1, model<AlarmViewModel>().getAlarms().size)

        // With auto change switched on, toggling the quality ends it, and that leads to the rating
        // dialog.
        SettingsManager(app).setAutoChangeStreaming(true)
        model<RadioChannelsViewModel>().toggleStreamQuality()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.rate_title), (latestAlertDialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle))!!.text)
        // The event that led to the dialog has been consumed, so the events value is null again.
        assertNull(model<RadioChannelsViewModel>().events().value)
    }

    @Test
    fun breakingNewsShowsInThePlayerOnceAndClosesOrOpensTheWebsite() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) } // the alert sound
        start()
        val main = model<MainViewModel>()
        // The first breaking news poll against the local server brings the banner, so the test
        // waits for it.
        idleUntil { main.banner.value != null }
        // Expanded by hand, since the banner is shown inside the player.
        main.expandPlayer(true)
        compose.onNodeWithText("Eilmeldung").assertIsDisplayed()
        compose.onNodeWithText("Sperrung der A2 zwischen Bielefeld-Ost und Bielefeld-Sennestadt").assertIsDisplayed()
        compose.onNodeWithContentDescription(app.getString(R.string.close)).performClick()
        assertNull(main.banner.value)

        main.breakingNews.startTimer() // the next poll brings the same item: it is not shown again
        // Waits for the second successful poll, counted by its log line, so the check below sees
        // the state after the repeated item.
        idleUntil { ShadowLog.getLogsForTag(BreakingNewsManager.TAG).count { it.msg == "onSuccess: " } == 2 }
        assertNull(main.banner.value)
        // The finally puts the default BreakingNews route back even if an assertion fails, so
        // later tests poll the usual data.
        try {
            // Answers the next poll with a different item, so it counts as new and is shown.
            StationServer.route(BreakingNews.PATH) {
                StationServer.reply(it, 200, "application/json", """{"meldung":[{"text":"Sturm","cat":"3"}]}""".toByteArray())
            }
            main.breakingNews.startTimer()
            idleUntil { main.banner.value != null }
            compose.onNodeWithText("Wetter").assertExists()
            // The open action clears the banner and starts a view of the website URL.
            compose.onNodeWithText(app.getString(R.string.open)).performClick()
            assertNull(main.banner.value)
            assertEquals(app.getString(R.string.url_website), shadowOf(app).nextStartedActivity.dataString)
        } finally {
            StationServer.route(BreakingNews.PATH, BreakingNews)
        }
    }
}
