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
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.file.Paths
import java.nio.file.StandardOpenOption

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
            StudioMessages.PATH to StudioMessages,
            RadioStream.PATH to RadioStream,
            Images.ARTWORK to Images,
            Images.COVERS to Images,
            Playlists.PATH to Playlists,
            TrafficBackend.REPORTS to TrafficBackend, TrafficBackend.CAMERAS to TrafficBackend, TrafficBackend.SEND to TrafficBackend,
            WebPages.PATH to WebPages,
            BreakingNews.PATH to BreakingNews,
    )
    private var server: HttpServer? = null
    private var appPortLock: FileLock? = null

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
    fun start(at: Int = port) {
        if (server != null) return
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), at), 0).apply {
            routes.forEach { (prefix, handler) -> createContext(prefix, guarded(handler)) }
            start()
        }
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
        appPortLock?.channel()?.close()
        appPortLock = null
    }

    /**
     * Starts on port 18080, which the app's resources name, for tests that reach the app's own
     * addresses; a test run elsewhere on this machine that holds the port is waited for.
     */
    @Synchronized
    fun startOnAppPort() {
        if (server != null) return
        appPortLock = FileChannel.open(Paths.get(System.getProperty("java.io.tmpdir"), "station-18080.lock"),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE).lock()
        start(18080)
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

    /** Answers the data file [name] in the folder [folder] of [dataDir] as [contentType]; 404 where there is none. */
    fun replyFile(exchange: HttpExchange, folder: String, name: String, contentType: String) {
        val file = File(dataDir, "$folder/$name")
        if (name.contains('/') || !file.isFile) reply(exchange, 404, "text/plain", "no $folder/$name".toByteArray())
        else reply(exchange, 200, contentType, file.readBytes())
    }

    private fun guarded(handler: HttpHandler) = HttpHandler { exchange ->
        try {
            handler.handle(exchange)
        } catch (e: Exception) {
            reply(exchange, 500, "text/plain", e.toString().toByteArray())
        }
    }
}
