/*
 * Builds a progressive media source for an audio file bundled as a raw resource and hands it to
 * RadioPlayer.prepareMediaSource. The resource id becomes a raw-resource URI, and each data source
 * the factory is asked for is a new RawResourceDataSource on the stored context.
 */
package de.telbevex.android.player;

import android.content.Context;

import androidx.annotation.RawRes;

import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.RawResourceDataSource;

public class ExtractorRendererBuilderRaw implements RadioPlayer.RendererBuilder {

	public final Context context;

	@RawRes
	public final int rawResId;

	public ExtractorRendererBuilderRaw(final Context context, final @RawRes int rawResId) {
		this.context = context;
		this.rawResId = rawResId;
	}

	@Override
	public void buildRenderers(RadioPlayer player) {
		DataSource.Factory dataSourceFactory = () -> createDataSource();

		MediaSource audioSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
				.setExtractorsFactory(new DefaultExtractorsFactory())
				.createMediaSource(RawResourceDataSource.buildRawResourceUri(rawResId));

		player.prepareMediaSource(audioSource);
	}

	/**
	 * Holds no pending work of its own, so there is nothing to cancel.
	 */
	@Override
	public void cancel() {}

	private DataSource createDataSource() {
		return new RawResourceDataSource(context);
	}
}
