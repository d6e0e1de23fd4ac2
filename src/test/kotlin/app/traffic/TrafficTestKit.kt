package app.traffic

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import de.telbevex.android.app2.view.AMSApp
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/** The device at Bielefeld's main station, with the location permission and service on. */
fun locateDevice(app: AMSApp) {
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    val locationManager = shadowOf(app.getSystemService(LocationManager::class.java))
    locationManager.setLocationEnabled(true)
    locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    locationManager.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
        latitude = 52.0293
        longitude = 8.5326
        time = System.currentTimeMillis()
    })
}

/** Runs the main looper, its clock going on, until [done] holds (the app's background work answers on it); fails after 10 s. */
fun idleUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS)
    }
}

/** The spots after a first load from the stand-in backend. */
fun TrafficViewModel.load(): List<TrafficSpot> {
    onRefreshTick()
    idleUntil { !isRefreshing }
    return spots()
}

fun TrafficViewModel.spots() = items.map { (it as TrafficItem.Spot).spot }
