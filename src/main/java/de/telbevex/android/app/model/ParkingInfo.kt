package de.telbevex.android.app.model

import org.json.JSONObject

/**
 * One parking house of the parking-house info ({"items":[{"id":…,"city":…},…]}).
 */
class ParkingInfo {
    var id = 0
    var city: String? = null

    fun fromJson(obj: JSONObject) {
        id = obj.getInt("id")
        city = obj.optString("city")
    }
}
