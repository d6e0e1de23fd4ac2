/*
 * Keeps parking entries read from JSON in a sparse array keyed by each entry's id, and returns the
 * subset that matches the current region. fromJson fills infoList, and filterItemsByCurrentCity
 * later reads it without changing it.
 */
package de.telbevex.android.app.model

import android.util.SparseArray
import app.consent.Logger
import util.Region
import util.RegionSource
import org.json.JSONObject

class ParkingInfoHolder {
    var infoList = SparseArray<ParkingInfo>()

    /**
     * Returns a new array and leaves infoList untouched, and each kept entry keeps its original
     * key. For example, a "Paderborn" item is kept under RADIOTEST or HOCHSTIFT but dropped under
     * BIELEFELD.
     */
    fun filterItemsByCurrentCity() : SparseArray<ParkingInfo> {
        val filteredItems = SparseArray<ParkingInfo>()
        val region = RegionSource.current()

        for (i in 0 until infoList.size()) {
            val key = infoList.keyAt(i)
            val item = infoList.valueAt(i)
            when (item.city) {
                "Bielefeld" -> {
                    when (region) {
                        Region.BIELEFELD, Region.RADIOTEST -> filteredItems.append(key, item)
                        else -> Unit
                    }
                }
                "Paderborn" -> {
                    when (region) {
                        Region.RADIOTEST, Region.HOCHSTIFT -> filteredItems.append(key, item)
                        else -> Unit
                    }
                }
                else -> {
                    // Any other city string is logged and left out, and the loop goes on with the
                    // next entry.
                    Logger.logError(IllegalStateException("Unknown city in R.raw.park_house_info"))
                }
            }
        }

        return filteredItems
    }

    fun fromJson(obj: JSONObject) {
        // getJSONArray throws JSONException if "items" is missing, while an empty array adds
        // nothing.
        val parkingHouses = obj.getJSONArray("items")
        if (parkingHouses.length() > 0) {
            for (index in 0 until parkingHouses.length()) {
                val item = parkingHouses.getJSONObject(index)

                val parkingInfo = ParkingInfo()
                parkingInfo.fromJson(item)

                // A repeated id replaces the earlier entry. Calls add to what is already loaded
                // rather than clearing it.
                infoList.append(parkingInfo.id, parkingInfo)
            }
        }
    }
}
