package de.telbevex.android.app.model.parser

import com.google.gson.JsonSyntaxException
import de.telbevex.android.app.model.Meldung
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class TrafficFeedTest {

    @Test
    fun jsonTrafficDocumentBecomesMeldungs() {
        val list = AMSJsonDeserializer().deserializeVerkehr("""ok
            {"meldung":[
              {"id":7,"type":"stau","road":"A2","direction":"Hannover","text":"3 km Stau","latitude":"52.01","longitude":8.5},
              {"id":23,"type":"Parkplatz mit Dach","name":"Jahnplatz","city":"Bielefeld","frei":"120","kap":400,"fees":"null"}]}""").list

        assertEquals(listOf("A2: Hannover", "Jahnplatz, Bielefeld"), listOf("${list[0].road}: ${list[0].direction}", "${list[1].name}, ${list[1].city}"))
        assertEquals(52.01, list[0].getLatitude(), 0.0)
        assertEquals("120 von 400 frei", list[1].getParkingStatusString())
        assertEquals("", list[1].fees)
    }

    @Test
    fun xmlTrafficDocumentBecomesMeldungs() {
        val list: List<Meldung> = XmlDeserializer().deserializeVerkehr("""<?xml version="1.0" encoding="UTF-8"?>
            <root><meldung><id>8</id><type>Baustelle</type><road>B61</road><direction>Gütersloh</direction>
            <latitude>51.9</latitude><frei></frei><unknown>x</unknown></meldung></root>""").list

        val meldung = list.single()
        assertEquals(listOf("Baustelle", "B61", "Gütersloh"), listOf(meldung.getType(), meldung.getRoad(), meldung.getDirection()))
        assertEquals(51.9, meldung.getLatitude(), 0.0)
        assertNull(meldung.frei)
    }

    @Test
    fun speedCameraDocumentBecomesEvents() {
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.GERMANY).format(Date())
        val event = AMSJsonDeserializer().deserializeBlitz("""{"event":[{"id":3,"sender":"Radio","strasse":"Detmolder Straße",
            "ort":"Bielefeld","koordinaten":{"latitude":52.0,"longitude":8.55},"art":"Blitzer",
            "letztgesehen":"$today 07:30:00","tempolimit":"50"}]}""").list.single()

        assertEquals(listOf("Bielefeld", "Detmolder Straße", "Blitzer"), listOf(event.location, event.road, event.type))
        assertEquals(50, event.speed)
        assertEquals(8.55, event.coordinates.longitude, 0.0)
        assertEquals("$today 07:30", SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.GERMANY).format(event.lastSeenDate))
        assertTrue(event.isToday)
    }

    @Test
    fun emptyOrBrokenDocumentsAreRefused() {
        assertNull(AMSJsonDeserializer().deserializeBlitz(""))
        assertThrows(JsonSyntaxException::class.java) { AMSJsonDeserializer().deserializeVerkehr("""{"meldung":[{"id":""") }
    }
}
