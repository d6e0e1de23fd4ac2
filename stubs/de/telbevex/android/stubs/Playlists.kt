// Stand-in for the station's playlist service: /playlist/<key> answers the recently played songs
// of the channel with that playlist key, from stubs/data/playlists/<key>.json; an unknown key is
// 404.
package de.telbevex.android.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.io.File

object Playlists : HttpHandler {
    const val PATH = "/playlist/"

    override fun handle(exchange: HttpExchange) {
        val key = exchange.requestURI.path.removePrefix(PATH)
        val file = File(StationServer.dataDir, "playlists/$key.json")
        if (key.contains('/') || !file.isFile) StationServer.reply(exchange, 404, "text/plain", "no playlist $key".toByteArray())
        else StationServer.reply(exchange, 200, "application/json; charset=utf-8", file.readBytes())
    }
}
