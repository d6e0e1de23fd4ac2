package de.telbevex.android.services

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ServicesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun aNewerNetworkFixReplacesTheStoredOneAndOnlyThisAppHearsIt() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        Robolectric.buildService(LocationService::class.java).create()
        val locationManager = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        fun fix(latitude: Double, time: Long) = Location(LocationManager.NETWORK_PROVIDER).apply {
            this.latitude = latitude; longitude = 8.5; this.time = time; elapsedRealtimeNanos = time * 1_000_000
        }
        locationManager.simulateLocation(fix(52.0, 1_000_000))
        locationManager.simulateLocation(fix(52.1, 1_000_000 + 5 * 60_000))
        shadowOf(Looper.getMainLooper()).idle()

        val sent = shadowOf(app).broadcastIntents.last { it.action == LocationService.ACTION }
        assertEquals(app.packageName, sent.`package`)
        assertEquals(52.1, sent.getParcelableExtra<Location>(LocationService.POSITION)!!.latitude, 0.0)
    }

    @Test
    fun aDestroyedDataServiceFetchesNoMore() {
        val controller = Robolectric.buildService(DataService::class.java).create()
        controller.get().handleCommand(Intent().putExtra(DataService.PARAM_LAUNCH_MODE, DataService.MODE_FOREGROUND))
        controller.destroy()

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        // neither the first fetches nor a ten-minute repeat are left
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)
    }
}
