package de.telbevex.android.manager;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.util.Util;

import app.metadata.StreamData;
import de.telbevex.android.alarmclock.Alarm;
import de.telbevex.android.metadata.MetadataServiceCallback;
import de.telbevex.android.model.Channel;
import de.telbevex.android.model.Metadata;
import de.telbevex.android.player.ExtractorRendererBuilder;
import de.telbevex.android.player.RadioPlayer;

/**
 * The old app's radio, one per app: plays the current channel's stream (HQ or LQ as set) through a
 * RadioPlayer and, while tracking, sends the stream's titles as Metadata.
 */
public class RadioManager implements RadioPlayer.Listener {

	public interface RadioManagerListener {
		void onStreamLoadError();
	}

	private static RadioManager instance;

	private final Context context;
	private final SettingsManager settingsManager;
	private final MetadataServiceCallback.Sender metadataSender;
	private final String userAgent;
	private RadioManagerListener listener;
	private Channel channel;
	private RadioPlayer player;
	private boolean playing;
	private boolean trackingMetadata;
	/** The stream that follows a news alarm's news. */
	private Uri followUp;

	public static synchronized RadioManager getInstance(Context context) {
		if (instance == null) {
			instance = new RadioManager(context.getApplicationContext());
		}
		return instance;
	}

	private RadioManager(Context context) {
		this.context = context;
		settingsManager = new SettingsManager(context);
		metadataSender = new MetadataServiceCallback.Sender(context);
		userAgent = Util.getUserAgent(context, "RadioAMS");
	}

	public void setListener(RadioManagerListener listener) {
		this.listener = listener;
	}

	/** Gets ready to play: the default channel until one is chosen. */
	public void resume() {
		if (channel == null) {
			channel = Channel.loadDefaultChannel(context);
		}
	}

	public void playStream() {
		play(Uri.parse(channel.getStreamUrl(settingsManager.isStreamHQ())), null);
	}

	public void stopStream() {
		followUp = null;
		if (player != null) {
			player.release();
			player = null;
		}
		playing = false;
	}

	public void restartStream() {
		stopStream();
		playStream();
	}

	public boolean isPlaying() {
		return playing;
	}

	/** Switches to the channel; it plays when asked to or when the radio was playing. */
	public void startNewChannel(Channel channel, boolean isPlaying) {
		this.channel = channel;
		if (isPlaying || playing) {
			playStream();
		}
	}

	public void playAlarm() {
		playStream();
	}

	/** The alarm's news stream, then its radio stream. */
	public void playNewsAlarm(Alarm alarm) {
		play(alarm.newsStream, alarm.radioStream);
	}

	public void stopMetadataTracking() {
		trackingMetadata = false;
	}

	public void destroy() {
		stopStream();
		listener = null;
	}

	private void play(Uri uri, Uri then) {
		stopStream();
		followUp = then;
		trackingMetadata = true;
		player = new RadioPlayer(context, new ExtractorRendererBuilder(context, userAgent, uri));
		player.addListener(this);
		player.setMetadataListener(this::onStreamTitle);
		player.prepare();
		player.setPlayWhenReady(true);
		playing = true;
	}

	private void onStreamTitle(String title) {
		if (trackingMetadata) {
			StreamData data = new StreamData(title);
			metadataSender.onMetadataUpdate(new Metadata.Builder().artist(data.getArtist().trim()).track(data.getTitle().trim()).build());
		}
	}

	@Override
	public void onStateChanged(boolean playWhenReady, int playbackState) {
		if (playbackState == Player.STATE_ENDED && followUp != null) {
			play(followUp, null);
		}
	}

	@Override
	public void onError(Exception e) {
		stopStream();
		if (listener != null) {
			listener.onStreamLoadError();
		}
	}
}
