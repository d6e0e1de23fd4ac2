package de.telbevex.android.player;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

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
	 * ExoPlayer asks a stream for its ICY metadata itself and hands the titles to the player
	 * (RadioPlayer.onMetadata).
	 */
	@Override
	public void buildRenderers(RadioPlayer player) {
		DataSource.Factory http = new DefaultHttpDataSource.Factory()
				.setUserAgent(userAgent);
		DataSource.Factory dataSourceFactory = () -> new CaseInsensitiveHeaders(http.createDataSource());
		// The default factory routes non-network URIs (file, asset, content) to local sources, and
		// network URIs to the HTTP source above.
		dataSourceFactory = new DefaultDataSourceFactory(context, null, dataSourceFactory);

		MediaSource audioSource =
				new ProgressiveMediaSource.Factory(dataSourceFactory)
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
