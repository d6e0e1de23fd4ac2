// Stand-in for the station's breaking-news feed: /news/<file> answers the file of that name in
// stubs/data/news (breaking.json: {"meldung":[{"text":…,"cat":…}]}, the newest item first); an
// unknown file is 404.
package de.telbevex.android.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.io.File

object BreakingNews : HttpHandler {
    const val PATH = "/news/"

    override fun handle(exchange: HttpExchange) {
        val name = exchange.requestURI.path.removePrefix(PATH)
        val file = File(StationServer.dataDir, "news/$name")
        if (name.contains('/') || !file.isFile) StationServer.reply(exchange, 404, "text/plain", "no news $name".toByteArray())
        else StationServer.reply(exchange, 200, "application/json; charset=utf-8", file.readBytes())
    }
}
