/*
 * Turns a raw stream metadata string into a TrackMetadata, either from an iTunes search or, when
 * no artist or title can be parsed, from a per-stream cover image kept in the app cache.
 * createMetadata splits the string with StreamData and passes it to buildMetadata, which uses
 * lastQuery to skip a string it has just handled. The cover path runs getCoverPath, cacheCover and
 * fetchEtag, reading URLs from coverLabels, which initDefaults fills from string resources during
 * construction. Every network call here blocks the calling thread.
 */
package app.metadata

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import com.loopj.android.http.AsyncHttpResponseHandler
import com.loopj.android.http.SyncHttpClient
import cz.msebera.android.httpclient.Header
import de.telbevex.android.app2.R
import org.apache.commons.io.FileUtils
import java.io.File
import java.io.IOException
import java.net.URL

class MetadataDelegate
(
        private val mContext: Context) {
    // Maps a stream id, taken from a resource string, to its cover URL; a later put with the same
    // id replaces the earlier one.
    private val coverLabels = HashMap<String?, String?>()
    // Starts as "", so a first call with an empty stream string returns null.
    private var lastQuery: String? = ""
    // Key used when a stream id has no cover URL of its own.
    private var defaultKey: String? = ""

    init {
        initDefaults()
    }

    // Returns the ETag of the answer, or null when none was seen. The request runs on the calling
    // thread, so the callback has stored it when the call returns.
    fun fetchEtag(url: String?): String? {
        val etag = arrayOfNulls<String>(1)
        val client = SyncHttpClient()
        // The operator form of get sends the request; the callback stores the ETag into the shared
        // one-element array.
        client[url, ETagCaptureCallback(etag)]
        return etag[0]
    }

    private class ETagCaptureCallback(private val etagHolder: Array<String?>) : AsyncHttpResponseHandler() {
        public override fun onSuccess(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?) {
            if (headers != null) {
                for (header in headers) {
                    // If several ETag headers arrive, the last one is kept.
                    if (header.name.equals("ETag", ignoreCase = true)) {
                        etagHolder[0] = header.value
                    }
                }
            }
        }

        /**
         * Only logs, so the ETag stays null and cacheCover names the file with the text null.
         */
        public override fun onFailure(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?, error: Throwable) {
            val tag = MetadataDelegate.getTag()
            // A null header array prints as null here.
            val headersString = headers.contentToString()
            Log.w(tag, "getSpecialCoverSize:onFailure($statusCode): $headersString", error)
        }
    }

    fun getResourceString(stringId: Int): String {
        return mContext.getString(stringId)
    }

    private fun initDefaults() {

        // add "default" cover url
        val streamId = getResourceString(R.string.kitt_cover_description_streamId_default)
        // With an empty resource this key becomes "default", while the next line still stores the
        // URL under the resource's own value.
        defaultKey = if (TextUtils.isEmpty(streamId)) "default" else streamId
        coverLabels[streamId] = getResourceString(R.string.kitt_cover_url_streamId_default)
        // add isi2 cover url
        coverLabels[getResourceString(R.string.kitt_cover_description_streamId_isi2)] = getResourceString(R.string.kitt_cover_url_streamId_isi2)
        // add uk cover url
        coverLabels[getResourceString(R.string.kitt_cover_description_streamId_uk)] = getResourceString(R.string.kitt_cover_url_streamId_uk)
        // add hr cover url
        coverLabels[getResourceString(R.string.kitt_cover_description_streamId_hr)] = getResourceString(R.string.kitt_cover_url_streamId_hr)
        // add v2 cover url
        coverLabels[getResourceString(R.string.kitt_cover_description_streamId_v2)] = getResourceString(R.string.kitt_cover_url_streamId_v2)
        // add es cover url
        coverLabels[getResourceString(R.string.kitt_cover_description_streamId_es)] = getResourceString(R.string.kitt_cover_url_streamId_es)
    }

    // Saves the image under cached_covers as streamId-etag and returns its file URI. A new ETag
    // gives a new file name, while an unchanged one reuses the copy on disk without downloading
    // again. Example: stream uk with ETag abc gives the file uk-abc.
    fun cacheCover(streamId: String?, albumCoverUrl: String?): String? {
        val cacheDir = File(mContext.cacheDir, "cached_covers")
        // Returns null only when the directory is absent and can't be created.
        if (cacheDir.exists() || cacheDir.mkdirs()) {
            val etag = fetchEtag(albumCoverUrl)
            val file = File(cacheDir, "$streamId-$etag")
            val fileUri = Uri.fromFile(file).toString()
            // A null URL makes the URL constructor throw MalformedURLException, an IOException, so
            // it is swallowed like a failed download.
            try {
                if (!file.exists()) {
                    FileUtils.copyURLToFile(URL(albumCoverUrl), file)
                }
            } catch (e: IOException) {
            }
            // The URI is returned even when the download failed, so the file it names may not
            // exist.
            return fileUri
        }
        return null
    }

    // Resolves a stream id to its cover URL, falling back to defaultKey when the id is empty,
    // unknown or mapped to an empty URL, and then caches that cover. Example: xyz, not in
    // coverLabels, gets the default URL and is cached under the defaultKey name.
    fun getCoverPath(streamId: String?): String? {
        var streamId = streamId
        var coverURLString: String? = null
        if (!TextUtils.isEmpty(streamId)) {
            coverURLString = coverLabels[streamId]
        } else {
            streamId = null
        }
        if (TextUtils.isEmpty(coverURLString)) {
            streamId = defaultKey
            coverURLString = coverLabels[streamId]
        }

        return cacheCover(streamId, coverURLString)
    }

    // A null string becomes "" and parses to an empty artist and title; because lastQuery starts
    // as "", this first call then returns null.
    fun createMetadata(streamDataStr: String?): TrackMetadata? {
        val streamData = StreamData(streamDataStr ?: "")
        return buildMetadata(streamData.rawStreamData, streamData.artist, streamData.title)
    }

    // Returns null when streamDataStr equals the previous call's string, and otherwise builds one
    // TrackMetadata. With an artist or title it takes the iTunes hit's fields, keeping the parsed
    // artist or title where the hit's value is blank. Without either, it uses the trimmed raw
    // string as a stream id to fetch a station cover.
    fun buildMetadata(streamDataStr: String, artist: String, title: String): TrackMetadata? {
        var artist = artist
        var title = title
        var url: String? = null
        var collection: String? = null
        var genre: String? = null
        var coverUrl: String? = null
        var coverLargeUrl: String? = null
        // lastQuery is updated before the search, so a failed search is not retried for the same
        // string.
        if (lastQuery != streamDataStr) {
            lastQuery = streamDataStr
            if (artist.isNotEmpty() || title.isNotEmpty()) {
                try {
                    val searchResult = ItunesTrackInfoService.searchTrack(artist, title)
                    if (searchResult != null) {
                        url = searchResult.trackUrl
                        if (searchResult.artist != null && !searchResult.artist.isBlank()) {
                            artist = searchResult.artist
                        }
                        if (searchResult.name != null && !searchResult.name.isBlank()) {
                            title = searchResult.name
                        }
                        // A hit with a null genre gives an empty genre rather than null.
                        genre = searchResult.genre ?: ""
                        collection = searchResult.collection ?: collection
                        coverUrl = searchResult.imageMedium
                        coverLargeUrl = searchResult.largeImage
                    }
                } catch (e: Exception) {
                }
            } else {
                // strip leading and trailing characters up to and including ' '
                var start = 0
                var end = streamDataStr.length - 1
                var found = false
                // Example: for "  uk \n" start moves to 2, end moves back from 5 to 3, giving uk;
                // an all-blank string leaves start past end and yields "", which gets the default
                // cover.
                while (start <= end) {
                    val isSpace = streamDataStr[if (!found) start else end].compareTo(' ') <= 0
                    if (!found) {
                        if (!isSpace) {
                            found = true
                        } else {
                            start++
                        }
                    } else {
                        if (!isSpace) {
                            break
                        }
                        end--
                    }
                }
                coverUrl = getCoverPath(streamDataStr.subSequence(start, end + 1).toString())
            }
            // mediaId is always null here, and null genre and collection become "".
            return TrackMetadata(null, artist, title, coverUrl, coverLargeUrl, url, genre ?: "", collection ?: "")
        }
        return null
    }

    companion object {
        private val TAG = MetadataDelegate::class.java.name
        const val SIZE_LIMIT = 8
        /**
         * Lets the nested callback use this class's log tag.
         */
        fun getTag(): String {
            return TAG
        }
    }
}
