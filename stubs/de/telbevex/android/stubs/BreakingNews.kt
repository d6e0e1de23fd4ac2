// Stand-in for the station's breaking-news feed: /news/<file> answers the file of that name in
// stubs/data/news (breaking.json: {"meldung":[{"text":…,"cat":…}]}, the newest item first); an
// unknown file is 404.
package de.telbevex.android.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler

object BreakingNews : HttpHandler {
    const val PATH = "/news/"

    override fun handle(exchange: HttpExchange) =
        StationServer.replyFile(exchange, "news", exchange.requestURI.path.removePrefix(PATH), "application/json; charset=utf-8")
}
