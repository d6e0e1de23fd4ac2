// Stand-in for the station's ad server: every banner page under /ads/ is the one plain page in
// stubs/data/ads/banner.html.
package de.telbevex.android.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.io.File

object AdPage : HttpHandler {
    const val PATH = "/ads/"

    override fun handle(exchange: HttpExchange) =
        StationServer.reply(exchange, 200, "text/html; charset=utf-8", File(StationServer.dataDir, "ads/banner.html").readBytes())
}
