// Stand-in for the station's outside servers (the iTunes search, and whatever hosts the other areas
// route here): one small HTTP server on 127.0.0.1 that does their work from the data files under
// stubs/data. The app's URLs reach it through settings that point at this machine (see README).
package de.telbevex.android.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

object StationServer {

    /** The port: system property station.port, 18080 by default; 0 takes a free one (tests). */
    val port: Int get() = server?.address?.port ?: Integer.getInteger("station.port", 18080)

    val baseUrl: String get() = "http://127.0.0.1:$port"

    /** The data files it serves: stubs/data in the project directory (system property station.data). */
    val dataDir: File get() = File(System.getProperty("station.data", "stubs/data"))

    // path prefix -> handler; the longest matching prefix answers. Each area adds its routes here.
    private val routes = linkedMapOf<String, HttpHandler>(
            ItunesSearch.PATH to ItunesSearch,
            AdPage.PATH to AdPage,
            TrafficBackend.REPORTS to TrafficBackend, TrafficBackend.CAMERAS to TrafficBackend, TrafficBackend.SEND to TrafficBackend,
            WebPages.PATH to WebPages,
    )
    private var server: HttpServer? = null

    /** Adds or replaces a route; requests whose path starts with [prefix] go to [handler]. */
    @Synchronized
    fun route(prefix: String, handler: HttpHandler) {
        routes[prefix] = handler
        server?.run {
            runCatching { removeContext(prefix) }
            createContext(prefix, guarded(handler))
        }
    }

    @Synchronized
    fun start() {
        if (server != null) return
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            routes.forEach { (prefix, handler) -> createContext(prefix, guarded(handler)) }
            start()
        }
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    /** The query parameters of a request, decoded. */
    fun query(exchange: HttpExchange): Map<String, String> =
            (exchange.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
                val (key, value) = (it.split('=', limit = 2) + "")
                URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
            }

    fun reply(exchange: HttpExchange, status: Int, contentType: String, body: ByteArray) {
        exchange.responseHeaders.set("Content-Type", contentType)
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    private fun guarded(handler: HttpHandler) = HttpHandler { exchange ->
        try {
            handler.handle(exchange)
        } catch (e: Exception) {
            reply(exchange, 500, "text/plain", e.toString().toByteArray())
        }
    }
}
