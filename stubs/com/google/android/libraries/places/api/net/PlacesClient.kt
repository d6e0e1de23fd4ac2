// Stand-in for the Google Places SDK's client (not served): only the members the app calls. The
// predictions are the platform Geocoder's addresses for the query; a place is one of them.
package com.google.android.libraries.places.api.net

import android.content.Context
import android.location.Geocoder
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.libraries.places.api.model.AutocompletePrediction
import com.google.android.libraries.places.api.model.Place
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

class FindAutocompletePredictionsRequest private constructor(val query: String, val origin: LatLng?) {
    class Builder {
        private var query = ""
        private var origin: LatLng? = null
        fun setQuery(query: String) = apply { this.query = query }
        fun setOrigin(origin: LatLng?) = apply { this.origin = origin }
        fun build() = FindAutocompletePredictionsRequest(query, origin)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}

class FindAutocompletePredictionsResponse(val autocompletePredictions: List<AutocompletePrediction>)

class FetchPlaceRequest private constructor(val placeId: String, val placeFields: List<Place.Field>) {
    companion object {
        @JvmStatic
        fun newInstance(placeId: String, placeFields: List<Place.Field>) = FetchPlaceRequest(placeId, placeFields)
    }
}

class FetchPlaceResponse(val place: Place)

interface PlacesClient {
    fun findAutocompletePredictions(request: FindAutocompletePredictionsRequest): Task<FindAutocompletePredictionsResponse>
    fun fetchPlace(request: FetchPlaceRequest): Task<FetchPlaceResponse>

    class Geocoding(private val context: Context) : PlacesClient {
        private val executor = Executors.newSingleThreadExecutor()
        private val found = ConcurrentHashMap<String, LatLng>()

        @Suppress("DEPRECATION")
        override fun findAutocompletePredictions(request: FindAutocompletePredictionsRequest) = Tasks.call(executor) {
            // Unlike the Places SDK, which queries Google's service and uses the origin for
            // distances, this stub ignores origin and takes at most 5 platform Geocoder addresses;
            // each place ID is the address's "lat,lng" text.
            FindAutocompletePredictionsResponse(Geocoder(context).getFromLocationName(request.query, 5).orEmpty().map {
                val id = "${it.latitude},${it.longitude}"
                found[id] = LatLng(it.latitude, it.longitude)
                AutocompletePrediction(id, it.getAddressLine(0) ?: request.query)
            })
        }

        override fun fetchPlace(request: FetchPlaceRequest) = Tasks.call(executor) {
            // Only IDs that this client returned earlier resolve; any other ID fails the task.
            FetchPlaceResponse(Place(found[request.placeId] ?: throw IllegalArgumentException("unknown place ${request.placeId}")))
        }
    }
}
