package de.telbevex.android.player

import com.google.android.exoplayer2.upstream.DataSource
import java.util.TreeMap

/**
 * A data source whose response headers are looked up without regard to case, as HTTP names them.
 * Android's HttpURLConnection hands them back so; the JVM's keeps the case sent, where ExoPlayer
 * would miss a stream's "Icy-MetaInt" and play its ICY titles as sound.
 */
class CaseInsensitiveHeaders(private val source: DataSource) : DataSource by source {
    override fun getResponseHeaders(): Map<String, List<String>> =
        TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER).apply {
            source.responseHeaders.forEach { header -> header.key?.let { put(it, header.value) } }
        }
}
