/*
 * Turns user input into coordinates in two ways. A free-text address goes through the platform
 * Geocoder on the IO dispatcher. Typed queries get Places autocomplete predictions, and a chosen
 * prediction is then resolved to its coordinates with a place fetch. Both Places calls share one
 * client, created on first use.
 */
package repository

import android.content.Context
import android.location.Geocoder
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.AutocompletePrediction
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.net.FetchPlaceRequest
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest
import de.telbevex.android.app2.R
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

/**
 * Addresses to places: a typed address through the platform Geocoder, autocomplete and the chosen
 * suggestion through Google Places. Each answers null or nothing when the lookup fails.
 */
class AddressRepository(private val context: Context) {

    private val places by lazy {
        // The isInitialized check means a second repository reuses the SDK that is already set up
        // instead of initializing it again.
        if (!Places.isInitialized()) Places.initialize(context, context.getString(R.string.google_maps_key))
        Places.createClient(context)
    }

    /**
     * Asks for at most one result and converts only that first match to LatLng, so an empty result
     * also gives null.
     */
    suspend fun resolveAddressLocation(near: LatLng, address: String): LatLng? = withContext(Dispatchers.IO) {
        try {
            @Suppress("DEPRECATION")
            Geocoder(context).getFromLocationName(address, 1)?.firstOrNull()?.let { LatLng(it.latitude, it.longitude) }
        } catch (e: IOException) {
            null
        }
    }

    suspend fun fetchPlaceLocation(prediction: AutocompletePrediction): LatLng? = try {
        // Only the LAT_LNG field is requested, so the fetched Place carries no other details.
        // await suspends on the Task and rethrows its failure, which the catch turns into null.
        places.fetchPlace(FetchPlaceRequest.newInstance(prediction.placeId, listOf(Place.Field.LAT_LNG))).await().place.latLng
    } catch (e: Exception) {
        null
    }

    suspend fun fetchAutocompletePredictions(near: LatLng, query: String): List<AutocompletePrediction> = try {
        // The origin ties the predictions to the given position.
        val request = FindAutocompletePredictionsRequest.builder().setOrigin(near).setQuery(query).build()
        places.findAutocompletePredictions(request).await().autocompletePredictions
    } catch (e: Exception) {
        emptyList()
    }
}
