package de.telbevex.android.player;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import okhttp3.OkHttpClient;

import saschpe.exoplayer2.ext.icy.IcyHttpDataSourceFactory;

public class ExtractorRendererBuilder implements RadioPlayer.RendererBuilder {

	public final Context context;

	public final String userAgent;

	public final Uri uri;

	public ExtractorRendererBuilder(final Context context, final String userAgent, final Uri uri) {
		this.context = context;
		this.userAgent = userAgent;
		this.uri = uri;
	}

	/**
	 * Wires ICY stream metadata from the HTTP source into the player before preparing it.
	 */
	@Override
	public void buildRenderers(RadioPlayer player) {
		// Use a IcyHttpDataSource to support music stream metadata
		DataSource.Factory dataSourceFactory = new IcyHttpDataSourceFactory.Builder(
				new OkHttpClient.Builder().build())
				.setUserAgent(userAgent)
				.setIcyHeadersListener(headers -> {
				})
				.setIcyMetadataChangeListener(metadata -> {
					player.onIcyMetadataChanged(metadata);
				})
				.build();
		// The default factory routes non-network URIs (file, asset, content) to local sources, and
		// network URIs to the ICY source above.
		dataSourceFactory = new DefaultDataSourceFactory(context, null, dataSourceFactory);

		MediaSource audioSource =
				new ExtractorMediaSource.Factory(dataSourceFactory)
						.setExtractorsFactory(new DefaultExtractorsFactory())
						.createMediaSource(uri);

		player.prepareMediaSource(audioSource);
	}

	/**
	 * Nothing asynchronous is held, so there is nothing to cancel.
	 */
	@Override
	public void cancel() {
	}
}
