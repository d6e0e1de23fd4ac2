// Stand-in for the iTunes Search API (wsSearch): searches the small catalogue in
// stubs/data/itunes/catalogue.json for tracks whose artist and name hold every word of the term.
package de.telbevex.android.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.io.File

object ItunesSearch : HttpHandler {

    const val PATH = "/WebObjects/MZStoreServices.woa/wa/wsSearch"

    override fun handle(exchange: HttpExchange) {
        val query = StationServer.query(exchange)
        val words = (query["term"] ?: "").lowercase().split(Regex("[\\s+]+")).filter { it.isNotEmpty() }
        val limit = query["limit"]?.toIntOrNull() ?: 50
        val catalogue = JsonParser.parseString(File(StationServer.dataDir, "itunes/catalogue.json").readText()).asJsonArray
        val results = JsonArray()
        catalogue.map { it.asJsonObject }
                .filter { track ->
                    val text = "${track["artistName"].asString} ${track["trackName"].asString}".lowercase()
                    words.isNotEmpty() && words.all { it in text }
                }
                .take(limit)
                .forEach { results.add(withBase(it)) }
        val answer = JsonObject().apply {
            addProperty("resultCount", results.size())
            add("results", results)
        }
        StationServer.reply(exchange, 200, "text/javascript; charset=utf-8", answer.toString().toByteArray())
    }

    // links in the catalogue written as paths are served by this machine
    private fun withBase(track: JsonObject) = track.deepCopy().apply {
        entrySet().filter { it.value.isJsonPrimitive && it.value.asString.startsWith("/") }
                .forEach { addProperty(it.key, StationServer.baseUrl + it.value.asString) }
    }
}
