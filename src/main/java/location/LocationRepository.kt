/*
 * A single listener writes every update into a volatile field. start registers that listener for
 * each provider that is enabled at the time, and stop removes it from all of them in one call.
 * currentLocation tries three sources in order: that field, then the newest cached fix, then one
 * fresh request. It returns null without permission or when no fix can be had.
 * observeLocationEnabled pairs a system broadcast with a callbackFlow.
 */
package location

import android.Manifest
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import com.google.android.gms.maps.model.LatLng
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * The device's location from the platform's location service: while started it follows the GPS
 * and network providers; currentLocation gives the latest fix, waiting for one if none is known.
 * isLocationEnabled tells whether the system's location service is on, observeLocationEnabled
 * follows it.
 */
class LocationRepository(context: Context) {
    private val appContext = context.applicationContext
    private val locationManager = appContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)

    /**
     * Written by the listener on the main looper and read from whatever coroutine calls
     * currentLocation.
     */
    @Volatile
    private var lastLocation: Location? = null
    /**
     * A single listener lets one removeUpdates call stop every provider.
     */
    private val listener = LocationListener { lastLocation = it }

    /**
     * Either permission suffices, so coarse location alone passes.
     */
    private fun hasPermission() = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        .any { ContextCompat.checkSelfPermission(appContext, it) == PackageManager.PERMISSION_GRANTED }

    private fun enabledProviders() = providers.filter { locationManager.isProviderEnabled(it) }

    @SuppressLint("MissingPermission")
    fun start() {
        // Without permission, start silently does nothing. A provider that is disabled now gets no
        // updates until start is called again.
        if (!hasPermission()) return
        enabledProviders().forEach {
            // Updates come at most every 10 seconds and only after 25 metres of movement,
            // delivered on the main looper.
            locationManager.requestLocationUpdates(it, 10_000L, 25f, listener, Looper.getMainLooper())
        }
    }

    fun stop() = locationManager.removeUpdates(listener)

    @SuppressLint("MissingPermission")
    suspend fun currentLocation(): LatLng? {
        if (!hasPermission()) return null
        // A fix from the listener wins. Otherwise the newest of the enabled providers' cached
        // fixes is chosen by its time.
        val known = lastLocation ?: enabledProviders().mapNotNull { locationManager.getLastKnownLocation(it) }.maxByOrNull { it.time }
        // A fresh fix is requested only when nothing is known, from the first enabled provider, so
        // GPS comes before network. With no provider enabled, the result is null.
        val location = known ?: enabledProviders().firstOrNull()?.let { provider ->
            suspendCancellableCoroutine<Location?> { cont ->
                val cancel = androidx.core.os.CancellationSignal()
                // Cancelling the waiting coroutine also cancels the platform request.
                cont.invokeOnCancellation { cancel.cancel() }
                LocationManagerCompat.getCurrentLocation(locationManager, provider, cancel, ContextCompat.getMainExecutor(appContext)) {
                    // The delivered location may be null when the provider cannot get a fix, and
                    // that null passes through as the result.
                    cont.resume(it)
                }
            }
        }
        return location?.let { LatLng(it.latitude, it.longitude) }
    }

    fun isLocationEnabled() = LocationManagerCompat.isLocationEnabled(locationManager)

    fun observeLocationEnabled(): Flow<Boolean> = callbackFlow {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                trySend(isLocationEnabled())
            }
        }
        // The current state is emitted before the receiver is registered, so a collector gets a
        // value at once.
        trySend(isLocationEnabled())
        // The providers-changed broadcast comes from the system, so the receiver is registered as
        // exported.
        ContextCompat.registerReceiver(appContext, receiver, IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION), ContextCompat.RECEIVER_EXPORTED)
        // The receiver is unregistered when collection ends.
        awaitClose { appContext.unregisterReceiver(receiver) }
    }
}
