package de.telbevex.android.ui.activity

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.widget.EditText
import android.widget.TextView
import androidx.mediarouter.media.MediaRouter
import androidx.test.core.app.ApplicationProvider
import app.traffic.idleUntil
import de.telbevex.android.R
import de.telbevex.android.services.DataService
import de.telbevex.android.stubs.StationServer
import de.telbevex.android.ui.dialog.MeldungDialogFragment
import de.telbevex.android.utils.Utils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.UUID

/** The old version's main screen with its tabs, and the traffic report form it hosts. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun setUp() {
        StationServer.start()
        System.setProperty("traffic.url", StationServer.baseUrl + "/blitzer/")
        Utils.Installation.installationId = UUID.randomUUID().toString()
        // the screen binds the traffic data service on each resume
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, DataService::class.java),
            Robolectric.setupService(DataService::class.java).onBind(Intent()))
    }

    @After
    fun tearDown() {
        // the screen's cast manager made the process-wide router on this test's Application
        MediaRouter.resetGlobalRouter()
        System.clearProperty("traffic.url")
        StationServer.stop()
    }

    @Test
    fun deepLinkOpensTheTabItsHostNames() {
        val intent = Intent(app, MainActivity::class.java).setData(Uri.parse("ams://blitzer"))
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        assertEquals(app.getString(R.string.tab_blitzer), activity.tabHost.currentTabTag)
        assertEquals(2, activity.viewPager.currentItem)
    }

    @Test
    fun aPauseAndResumeLeaveNoDataServiceBindingAfterStop() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.pause().resume() // e.g. a permission prompt over the screen
        controller.pause().stop()
        assertEquals(emptyList<Any>(), shadowOf(app).boundServiceConnections)
    }

    @Test
    fun aReportTheBackendRefusesIsToldAsNotSent() {
        System.setProperty("traffic.url", StationServer.baseUrl + "/blitzer/elsewhere/")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val form = MeldungDialogFragment()
        form.show(activity.supportFragmentManager, "melden")
        ShadowLooper.idleMainLooper()
        val view = form.requireDialog().window!!.decorView
        view.requireViewById<EditText>(R.id.standort_street).setText("Detmolder Straße")
        view.requireViewById<EditText>(R.id.standort_ort).setText("33604 Bielefeld")
        view.requireViewById<EditText>(R.id.standort_direction).setText("stadteinwärts")
        view.requireViewById<TextView>(R.id.submit_btn).performClick()

        val failed = app.getString(R.string.report_failed)
        idleUntil { ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text == failed }
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }
}
