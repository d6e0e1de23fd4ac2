/*
 * Looks up a music track in the German iTunes store through the public Search API and maps the
 * first hit to a TrackSearchResult. The HTTP call is synchronous and blocks the caller, so it
 * cannot run on Android's main thread. The method returns null when both inputs are empty, when
 * there is no hit, or when any step throws.
 */
package de.telbevex.android.utils;

import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import cz.msebera.android.httpclient.client.methods.CloseableHttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;


import app.metadata.TrackSearchResult;

import java.io.InputStreamReader;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class ItunesTrackInfoService {
    public static final String TAG = "ItunesTrackInfoService";

    public static TrackSearchResult getTrackSearch(String artist, String track) {

        try {
            // The search runs when at least one of artist or track is non-empty. An empty one is
            // left out of the term.
            if (!TextUtils.isEmpty(artist)
                    || !TextUtils.isEmpty(track)) {
                // Spaces become '+' and other special characters are percent-encoded; for example,
                // "Daft Punk" and "One More Time" give "Daft+Punk+One+More+Time".
                String combined = URLEncoder.encode(TextUtils.isEmpty(artist) ? track
                        : TextUtils.isEmpty(track) ? artist : artist + " " + track, "UTF-8");

                CloseableHttpClient httpClient = HttpClientBuilder.create().build();
                // limit=1 asks the API for at most one result, so the first array element is the
                // only candidate.
                String searchTrackUri = "http://ax.itunes.apple.com/WebObjects/MZStoreServices.woa/wa/wsSearch?country=de&entity=musicTrack&limit=1&term=" + combined;
                Logger.d(TAG, "getTrackSearch: searchTrackUri: " + searchTrackUri);

                HttpGet request = new HttpGet(searchTrackUri);

                JsonElement jsonElement;
                // try-with-resources closes the response, and the finally block closes the client
                // even when execute or parsing throws.
                try (CloseableHttpResponse response = httpClient.execute(request)) {
                    JsonParser jsonParser = new JsonParser();
                    jsonElement = jsonParser.parse(new InputStreamReader(response.getEntity().getContent()));
                } finally {
                    httpClient.close();
                }
                // The Gson tree is turned back into text and re-parsed as an org.json object to
                // use its typed getters. A missing "resultCount" makes getInt throw, and that
                // exception is caught below.
                JSONObject jsonObject = new JSONObject(jsonElement.getAsJsonObject().toString());
                Logger.d(TAG, "getTrackSearch result: " + jsonObject);

                if (jsonObject.getInt("resultCount") > 0) {
                    JSONArray jsonArray = jsonObject.getJSONArray("results");

                    if (jsonArray.length() > 0) {
                        JSONObject firstObject = jsonArray.getJSONObject(0);

                        // getString throws if any of the four keys is absent, which turns the
                        // whole lookup into null rather than a partial result.
                        return new TrackSearchResult(firstObject.getString("trackName"),
                                firstObject.getString("artistName"), firstObject.getString("trackViewUrl"), null, null,
                                firstObject.getString("artworkUrl100"));
                    }
                }
            }
        } catch (Exception e) {
            // Network, parse and missing-field failures all end here, and the method falls through
            // to return null.
            e.printStackTrace();
        }

        return null;
    }
}
