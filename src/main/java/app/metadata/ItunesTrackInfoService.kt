/*
 * Looks up one music track on the iTunes search service by artist and title and maps the first hit
 * into a TrackSearchResult. searchTrack builds the query URL from searchUrl, runs a blocking HTTP
 * GET on the calling thread, parses the JSON body and reads six fields of the first result. Any
 * exception from the network, the parsing or a missing field is printed and ends as null, as does
 * an empty result list.
 */
package app.metadata

import android.text.TextUtils
import com.google.gson.JsonParser
import cz.msebera.android.httpclient.client.methods.HttpGet
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder
import org.json.JSONObject
import java.io.InputStreamReader
import java.net.URLEncoder

object ItunesTrackInfoService {

    private val TAG = ItunesTrackInfoService::class.java.simpleName

    // The system property itunes.search.url points the search at another host (the local stand-in).
    private val searchUrl: String
        get() = System.getProperty("itunes.search.url", "http://ax.itunes.apple.com/WebObjects/MZStoreServices.woa/wa/wsSearch")

    @JvmStatic
    fun searchTrack(artist: String, title: String): TrackSearchResult? {

        try {
            // A request is made when at least one of artist or title is non-empty; with both empty
            // the method returns null without one.
            if (!TextUtils.isEmpty(artist) || !TextUtils.isEmpty(title)) {

                // spaces become '+', all other special characters are percent-encoded
                val terms = URLEncoder.encode("$artist $title", "UTF-8")

                val httpClient = HttpClientBuilder.create()
                        .build()

                // The country is fixed to de and limit=1, so at most one track comes back.
                val request = HttpGet("$searchUrl?country=de&entity=musicTrack&limit=1&term=$terms")
                val response = httpClient.execute(request)
                val isr = InputStreamReader(response.entity.content)
                // use closes the client once the body has been parsed, so the client serves this
                // one request only.
                val content = httpClient.use { JsonParser().parse(isr) }
                val result = JSONObject(content.asJsonObject.toString())
                if (result.getInt("resultCount") > 0) {
                    val results = result.getJSONArray("results")
                    if (results.length() > 0) {
                        val track = results.getJSONObject(0)
                        // getString throws when a field is missing, which falls into the catch and
                        // makes the whole search return null.
                        return TrackSearchResult(track.getString("trackName"),
                                track.getString("artistName"),
                                track.getString("trackViewUrl"),
                                track.getString("collectionName"),
                                track.getString("primaryGenreName"),
                                track.getString("artworkUrl100"))
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }
}
