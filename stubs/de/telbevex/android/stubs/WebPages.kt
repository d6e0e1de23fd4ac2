// Stand-in for the station's web site (home page, mobile site, privacy, terms and help pages): every
// page under /web/ is the plain file of that name in stubs/data/web (index.html for the folder).
package de.telbevex.android.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.io.File

object WebPages : HttpHandler {
    const val PATH = "/web/"

    override fun handle(exchange: HttpExchange) {
        val name = exchange.requestURI.path.removePrefix(PATH).ifEmpty { "index.html" }
        val file = File(StationServer.dataDir, "web/$name")
        if (!file.isFile) return StationServer.reply(exchange, 404, "text/plain", "not found".toByteArray())
        StationServer.reply(exchange, 200, "text/html; charset=utf-8", file.readBytes())
    }
}
