// Stand-in for the station's audio streams (Icecast/Shoutcast style): every stream under /stream/
// is the short sound stubs/data/radio/stream.wav, with the stream's ICY titles (one a line in
// stubs/data/radio/<stream>.txt, else titles.txt) put in every METAINT bytes when the player asks
// for them (request header Icy-MetaData: 1).
package de.telbevex.android.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.io.ByteArrayOutputStream
import java.io.File

object RadioStream : HttpHandler {
    const val PATH = "/stream/"
    const val METAINT = 4000

    override fun handle(exchange: HttpExchange) {
        val dir = File(StationServer.dataDir, "radio")
        val audio = File(dir, "stream.wav").readBytes()
        val name = exchange.requestURI.path.removePrefix(PATH).substringBefore('.')
        val titles = (File(dir, "$name.txt").takeIf { it.exists() } ?: File(dir, "titles.txt")).readLines().filter { it.isNotBlank() }
        val icy = exchange.requestHeaders.getFirst("Icy-MetaData") == "1"
        val body = ByteArrayOutputStream()
        var offset = 0
        var block = 0
        while (offset < audio.size) {
            val end = minOf(offset + METAINT, audio.size)
            body.write(audio, offset, end - offset)
            offset = end
            if (icy && offset < audio.size) {
                // a length byte (in 16 bytes), then the text padded with zeros
                val text = "StreamTitle='${titles[block++ % titles.size].replace("'", "")}';".toByteArray()
                val blocks = (text.size + 15) / 16
                body.write(blocks)
                body.write(text.copyOf(blocks * 16))
            }
        }
        if (icy) exchange.responseHeaders.set("icy-metaint", "$METAINT")
        exchange.responseHeaders.set("icy-name", name)
        StationServer.reply(exchange, 200, "audio/wav", body.toByteArray())
    }
}
