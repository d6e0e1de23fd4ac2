// Stand-in for the image hosts: the iTunes artwork (/artwork/<album>/<W>x<H>bb.jpg, the album's
// picture stubs/data/images/<album>.png scaled to that size) and the station's stream covers
// (/covers/<file>, from stubs/data/images). Each answer has an ETag made from its bytes.
package de.telbevex.android.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.CRC32
import javax.imageio.ImageIO

object Images : HttpHandler {
    const val ARTWORK = "/artwork/"
    const val COVERS = "/covers/"
    private val size = Regex("(\\d+)x(\\d+)bb\\.jpg")

    override fun handle(exchange: HttpExchange) {
        val dir = File(StationServer.dataDir, "images")
        val path = exchange.requestURI.path
        val scaled = size.matchEntire(path.substringAfterLast('/'))
        val file = File(dir, if (scaled != null) path.removePrefix(ARTWORK).substringBefore('/') + ".png" else path.substringAfterLast('/'))
        if (!file.isFile) return StationServer.reply(exchange, 404, "text/plain", "no image".toByteArray())
        val bytes = if (scaled == null) file.readBytes() else {
            val (w, h) = scaled.destructured
            val image = BufferedImage(w.toInt(), h.toInt(), BufferedImage.TYPE_INT_RGB)
            image.createGraphics().apply { drawImage(ImageIO.read(file), 0, 0, w.toInt(), h.toInt(), null); dispose() }
            ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
        }
        exchange.responseHeaders.set("ETag", "\"%08x\"".format(CRC32().apply { update(bytes) }.value))
        StationServer.reply(exchange, 200, if (scaled != null) "image/jpeg" else "image/png", bytes)
    }
}
