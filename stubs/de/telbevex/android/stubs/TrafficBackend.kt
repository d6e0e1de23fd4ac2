// Stand-in for the station's traffic backend and report receiver (the documents under the app's
// traffic_url): the traffic reports with the parking houses (verkehr.php, JSON) and the speed
// cameras (blitzer.php, XML) from the data files under stubs/data/traffic, the parking status
// worked out from the free places; and the report form (iphone.php), taken once in 5 minutes from
// one device.
package de.telbevex.android.stubs

import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.io.File
import java.net.URLDecoder

object TrafficBackend : HttpHandler {
    const val REPORTS = "/blitzer/verkehr.php"
    const val CAMERAS = "/blitzer/blitzer.php"
    const val SEND = "/blitzer/iphone.php"
    private const val LIMIT_MS = 5 * 60 * 1000L

    /** The reports taken, each as its form fields. */
    val received = mutableListOf<Map<String, String>>()
    private val lastReport = HashMap<String, Long>()

    private fun file(name: String) = File(StationServer.dataDir, "traffic/$name")

    override fun handle(exchange: HttpExchange) {
        when (exchange.requestURI.path) {
            REPORTS -> StationServer.reply(exchange, 200, "application/json", reports().toByteArray())
            CAMERAS -> StationServer.reply(exchange, 200, "text/xml", file("blitzer.xml").readBytes())
            SEND -> take(exchange)
            else -> StationServer.reply(exchange, 404, "text/plain", ByteArray(0))
        }
    }

    /** Parking status: 1 full (no place free), 2 almost full (under a tenth free), 3 free. */
    private fun reports(): String {
        val document = JsonParser.parseString(file("verkehr.json").readText()).asJsonObject
        for (element in document.getAsJsonArray("meldung")) {
            val meldung = element.asJsonObject
            if (!meldung.has("kap")) continue
            val free = meldung.get("frei").asInt
            meldung.addProperty("parkingStatus", if (free == 0) 1 else if (free * 10 < meldung.get("kap").asInt) 2 else 3)
        }
        return document.toString()
    }

    @Synchronized
    private fun take(exchange: HttpExchange) {
        val form = exchange.requestBody.readBytes().toString(Charsets.UTF_8).split('&').filter { it.isNotEmpty() }.associate {
            val (key, value) = it.split('=', limit = 2) + ""
            URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }
        val device = form["DeviceId"].orEmpty()
        val now = System.currentTimeMillis()
        val status = when {
            exchange.requestMethod != "POST" || device.isBlank() || form["Art"].isNullOrBlank() || form["Adresse"].isNullOrBlank() -> 400
            lastReport[device]?.let { now - it < LIMIT_MS } == true -> 429
            else -> 200.also {
                lastReport[device] = now
                received += form
            }
        }
        StationServer.reply(exchange, status, "text/plain", (if (status == 200) "OK" else "").toByteArray())
    }
}
