// Stand-in for the studio's message receiver: takes the studio message form (multipart/form-data:
// name, email, phone, address, message, and the files as attachment/audio parts), stores each
// message in its own folder under the inbox, and refuses one without name, a valid e-mail or a message.
package de.telbevex.android.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import okhttp3.MultipartReader
import okio.buffer
import okio.source
import java.io.File

object StudioMessages : HttpHandler {
    const val PATH = "/studio/messages"

    /** Where messages are stored: system property studio.inbox, target/studio-inbox by default. */
    val inbox: File get() = File(System.getProperty("studio.inbox", "target/studio-inbox"))

    private val email = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")

    override fun handle(exchange: HttpExchange) {
        val boundary = Regex("boundary=\"?([^\";]+)").find(exchange.requestHeaders.getFirst("Content-Type") ?: "")?.groupValues?.get(1)
        if (exchange.requestMethod != "POST" || boundary == null) return refuse(exchange, "expected a multipart/form-data POST")
        val fields = mutableMapOf<String, String>()
        val files = mutableListOf<Pair<String, ByteArray>>()
        MultipartReader(exchange.requestBody.source().buffer(), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"] ?: ""
                val name = Regex("name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: ""
                val fileName = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
                if (fileName == null) fields[name] = part.body.readUtf8()
                else files += "$name-${File(fileName).name}" to part.body.readByteArray()
            }
        }
        listOf("name", "email", "message").firstOrNull { fields[it].isNullOrBlank() }?.let { return refuse(exchange, "missing $it") }
        if (!email.matches(fields.getValue("email"))) return refuse(exchange, "invalid email")
        val folder = synchronized(this) {
            generateSequence(1) { it + 1 }.map { File(inbox, "$it") }.first { !it.exists() }.apply { mkdirs() }
        }
        File(folder, "message.txt").writeText(fields.entries.joinToString("") { "${it.key}: ${it.value}\n" })
        files.forEach { (name, bytes) -> File(folder, name).writeBytes(bytes) }
        StationServer.reply(exchange, 201, "text/plain", folder.name.toByteArray())
    }

    private fun refuse(exchange: HttpExchange, reason: String) =
        StationServer.reply(exchange, 400, "text/plain; charset=utf-8", reason.toByteArray())
}
