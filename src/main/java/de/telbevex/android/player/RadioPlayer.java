/*
 * Wraps an ExoPlayer for one audio source. prepare cancels the builder and then has it build,
 * passing this player so it can hand a MediaSource to prepareMediaSource. The player reports to
 * this object, which forwards state and error changes to every registered Listener and ICY stream
 * titles to the single MetadataListener. release cancels the builder and frees the ExoPlayer,
 * after which the object is not reused.
 */
package de.telbevex.android.player;

import android.content.Context;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.icy.IcyInfo;
import com.google.android.exoplayer2.source.MediaSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The old app's audio player: an ExoPlayer whose source a RendererBuilder makes (a stream, an asset
 * or a raw sound). A stream's ICY titles go to the metadata listener.
 */
public class RadioPlayer implements Player.Listener {

	/**
	 * prepare hands the builder this player; prepareMediaSource is how a source reaches ExoPlayer.
	 */
	public interface RendererBuilder {
		void buildRenderers(RadioPlayer player);

		void cancel();
	}

	public interface Listener {
		void onStateChanged(boolean playWhenReady, int playbackState);

		void onError(Exception e);
	}

	public interface MetadataListener {
		void onStreamTitle(String title);
	}

	private final RendererBuilder rendererBuilder;
	private final SimpleExoPlayer player;
	/**
	 * Iteration works on a snapshot, so a listener added while listeners run does not disturb the
	 * loop.
	 */
	private final List<Listener> listeners = new CopyOnWriteArrayList<>();
	/**
	 * One listener only; setting another replaces it.
	 */
	private MetadataListener metadataListener;

	public RadioPlayer(Context context, RendererBuilder rendererBuilder) {
		this.rendererBuilder = rendererBuilder;
		player = new SimpleExoPlayer.Builder(context).build();
		// Registers this object, so the ExoPlayer events below arrive here before they reach any
		// Listener.
		player.addListener(this);
	}

	public void addListener(Listener listener) {
		listeners.add(listener);
	}

	public void setMetadataListener(MetadataListener metadataListener) {
		this.metadataListener = metadataListener;
	}

	public void prepare() {
		// Cancels any earlier build first, so a second prepare does not leave two builds running.
		rendererBuilder.cancel();
		rendererBuilder.buildRenderers(this);
	}

	public void prepareMediaSource(MediaSource source) {
		player.setMediaSource(source);
		player.prepare();
	}

	public void setPlayWhenReady(boolean playWhenReady) {
		player.setPlayWhenReady(playWhenReady);
	}

	public void release() {
		rendererBuilder.cancel();
		player.release();
	}

	public void onIcyMetadataChanged(IcyInfo metadata) {
		// ICY blocks without a title are skipped.
		if (metadataListener != null && metadata.title != null) {
			metadataListener.onStreamTitle(metadata.title);
		}
	}

	@Override
	public void onMetadata(Metadata metadata) {
		// A metadata event can hold several entries; only the ICY ones give titles.
		for (int i = 0; i < metadata.length(); i++) {
			if (metadata.get(i) instanceof IcyInfo) {
				onIcyMetadataChanged((IcyInfo) metadata.get(i));
			}
		}
	}

	@Override
	public void onPlaybackStateChanged(int state) {
		for (Listener listener : listeners) {
			// Passes the current play-when-ready flag along with the state, since ExoPlayer
			// reports the two separately.
			listener.onStateChanged(player.getPlayWhenReady(), state);
		}
	}

	@Override
	public void onPlayerError(ExoPlaybackException error) {
		// Each listener gets the same error.
		for (Listener listener : listeners) {
			listener.onError(error);
		}
	}
}
