/*
 * Feeds ParkingInfoHolder two JSON item lists and checks that filterItemsByCurrentCity keeps ids
 * by city, with the station.region system property choosing the region.
 */
package de.telbevex.android.app.model

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ParkingInfoHolderTest {

    @Test
    fun parkingHousesAreFilteredByRegion() {
        val holder = ParkingInfoHolder()
        holder.fromJson(JSONObject("""{"items":[{"id":1,"city":"Bielefeld"},{"id":2,"city":"Paderborn"},{"id":3,"city":"Gütersloh"}]}"""))
        // The second fromJson adds to the first list, so id 4 is kept alongside id 1, while id 3
        // is kept by neither region.
        holder.fromJson(JSONObject("""{"items":[{"id":4,"city":"Bielefeld"}]}"""))

        fun keptIds() = holder.filterItemsByCurrentCity().let { kept -> (0 until kept.size()).map { kept.keyAt(it) } }
        assertEquals(listOf(1, 4), keptIds())
        try {
            System.setProperty("station.region", "HOCHSTIFT")
            assertEquals(listOf(2), keptIds())
        } finally {
            // Cleared in finally so a failed assertion cannot leave the region set for later
            // tests.
            System.clearProperty("station.region")
        }
    }
}
