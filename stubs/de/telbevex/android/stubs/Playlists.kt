// Stand-in for the station's playlist service: /playlist/<key> answers the recently played songs
// of the channel with that playlist key, from stubs/data/playlists/<key>.json; an unknown key is
// 404.
package de.telbevex.android.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler

object Playlists : HttpHandler {
    const val PATH = "/playlist/"

    override fun handle(exchange: HttpExchange) =
        StationServer.replyFile(exchange, "playlists", exchange.requestURI.path.removePrefix(PATH) + ".json", "application/json; charset=utf-8")
}
