/*
 * Runs radio playback as a started foreground service: command intents pass through
 * PlayerServiceApi.IntentDispatcher to playerProtocol, whose methods drive either the local
 * RadioManager or a cast route through ChromeCastManager. playStreams and stopStreams are where
 * the start and stop paths end; each updates the notification panel, the lockscreen
 * RemoteControlClient, the callback broadcast and the saved started flag. Audio focus changes
 * reach onAudioFocusChange and reuse those paths, with focusLock guarding the focus flags. The
 * started flag and current channel key live in SharedPreferences, so restoreState can rebuild
 * playback when the sticky service is restarted with a null intent.
 */
package de.telbevex.android.player;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import de.telbevex.android.manager.ChromeCastManager;
import de.telbevex.android.manager.RadioManager;
import de.telbevex.android.manager.SettingsManager;
import de.telbevex.android.metadata.MetadataServiceCallback;
import de.telbevex.android.model.Channel;
import de.telbevex.android.model.Metadata;
import de.telbevex.android.notification.NotificationPanel;

public class PlayerService extends Service implements RadioManager.RadioManagerListener,
		MetadataServiceCallback.Protocol {

	public static final String PREFS_NAME = "PlayerService";
	public static final String TAG = PlayerService.class.getSimpleName();

	// Tags
	public static final String IS_STARTED_TAG = "isStarted";
	public static final String CURRENT_CHANNEL_TAG = "currentChannelName";

	// Current channel
	public Channel channel;

	public ChromeCastManager chromeCastManager;

	// Notification control
	public NotificationPanel notificationPanel;

	// Dispatcher for incoming command intents
	public PlayerServiceApi.IntentDispatcher intentDispatcher = new PlayerServiceApi.IntentDispatcher();

	// Sender for callbacks
	public PlayerServiceCallback.Sender callbackSender;

	// RadioManager controller
	public RadioManager radioManager;

	// Show if focus was lost
	public boolean wasPlayingBeforeFocusLoss = false;

	// Metadata
	public MetadataServiceCallback.Receiver metadataReceiver;

	// AudioManager
	public AudioManager audioManager;

	// Show if focus request was granted
	public boolean focusGranted = false;

	// Audio focus
	public boolean transientFocusLoss = false;
	public final Object focusLock = new Object();

	// Settings
	public SettingsManager mSettingsManager;

	// Remote client control
	public RemoteControlClient remoteControlClient;

	// Picasso holds its target weakly, so the cover's target is kept here until it loads
	public Target coverTarget;

	/**
	 * Constructor.
	 */
	public PlayerService() {
		metadataReceiver = new MetadataServiceCallback.Receiver();
	}

	@Override
	public void onCreate() {
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		mSettingsManager = new SettingsManager(this);

		// Sets remoteControlClient, which playStreams and stopStreams use without a null check.
		registerMediaButton();

		// Callback sender
		callbackSender = new PlayerServiceCallback.Sender(this);

		// Register metadata receiver
		metadataReceiver.registerReceiver(this, this);

		// Initialise player
		initPlayer();
	}

	public final void registerMediaButton() {
		ComponentName eventReceiver =
				new ComponentName(getApplicationContext(), AmsMediaButtonReceiver.class);

		try {
			// The null check keeps a repeated call from registering a second client; it then only
			// refreshes the transport flags.
			if (remoteControlClient == null) {
				audioManager.registerMediaButtonEventReceiver(eventReceiver);

				// Lockscreen controller
				Intent buttonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
				buttonIntent.setComponent(eventReceiver);
				PendingIntent buttonPendingIntent =
						PendingIntent.getBroadcast(this, 0, buttonIntent, PendingIntent.FLAG_IMMUTABLE);
				// The client fires this pending intent for lockscreen buttons, so they reach
				// AmsMediaButtonReceiver just like hardware media keys.
				remoteControlClient = new RemoteControlClient(buttonPendingIntent);
				audioManager.registerRemoteControlClient(remoteControlClient);
			}

			remoteControlClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
					RemoteControlClient.FLAG_KEY_MEDIA_PAUSE);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}

	public final void initPlayer() {
		this.channel = Channel.loadDefaultChannel(this);
		this.chromeCastManager = new ChromeCastManager(this, this.channel, null);
		this.radioManager = RadioManager.getInstance(this);
		this.radioManager.setListener(this);
		// The listener is set before resume, so callbacks triggered by resume already reach this
		// service.
		this.radioManager.resume();
	}

	@Override
	@Nullable
	public IBinder onBind(Intent intent) {
		// Clients talk to the service only through intents, so binding is not supported.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (notificationPanel == null) {
			notificationPanel = new NotificationPanel(this);
		}

		// Uses the same id under which NotificationPanel posts and updates, so the panel's later
		// changes alter this foreground notification.
		startForeground(NotificationPanel.NOTIFICATION_ID, notificationPanel.getNotification());

		// START_STICKY restarts come with a null intent; restoreState then replays the saved
		// channel and started flag.
		if (intent == null) {
			// Service was killed may be
			restoreState();
		} else {
			intentDispatcher.dispatch(intent, playerProtocol);
		}

		return START_STICKY;
	}

	@Override
	public void onStreamLoadError() {
		// Metadata tracking stops before clients are told the stream failed.
		radioManager.stopMetadataTracking();

		callbackSender.onStreamFailed();
	}

	@Override
	public void onMetadataUpdate(final Metadata metadata) {
		// Apply the new metadata to notification panel
		if (notificationPanel != null) {
			notificationPanel.applyMetadata(metadata);
		}

		// The notification text is updated even without a lockscreen client; only the lockscreen
		// part is skipped.
		if (null == remoteControlClient) {
			return;
		}

		// editMetadata(true) starts from empty values, so an earlier cover does not stay with the
		// new title.
		RemoteControlClient.MetadataEditor editor = remoteControlClient.editMetadata(true);

		// Example: artist "A" and track "B" give the lockscreen title "A - B".
		editor.putString(
				MediaMetadataRetriever.METADATA_KEY_TITLE,
				metadata.getArtist() + " - " + metadata.getTrack());

		// A cover is loaded only when at least one cast route exists; on every branch
		// editor.apply() runs once, either at once or from a Picasso callback.
		if (chromeCastManager.getRouteCount() > 0) {
			if (metadata.hasCover()) {
				// Storing the new target in coverTarget keeps it reachable until a callback runs;
				// a later update replaces it.
				Picasso.get().load(metadata.getCover())
						.into(coverTarget = new Target() {

							@Override
							public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
								// A recycled bitmap can't be drawn, so the title is applied
								// without artwork.
								if (!bitmap.isRecycled()) {
									editor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, bitmap);
								}

								editor.apply();
							}

							@Override
							public void onBitmapFailed(Exception e, Drawable errorDrawable) {
								editor.apply();
							}

							@Override
							public void onPrepareLoad(Drawable placeHolderDrawable) {
							}
						});
			} else {
				editor.apply();
			}
		} else {
			editor.apply();
		}
	}

	@Override
	public void onDestroy() {
		// Teardown undoes onCreate and registerMediaButton: player, focus listener, lockscreen
		// client, media button receiver, foreground state, metadata receiver, then the
		// notification.
		radioManager.destroy();

		// Stop interrupt listener
		audioManager.abandonAudioFocus(focusListener);

		// Media button receiver and lockscreen controller
		audioManager.unregisterRemoteControlClient(remoteControlClient);
		audioManager.unregisterMediaButtonEventReceiver(
				new ComponentName(getApplicationContext(), AmsMediaButtonReceiver.class));

		// Stop service in foreground
		stopForeground(false);

		// Metadata
		metadataReceiver.unRegisterReceiver(this);

		// Notification panel
		if (notificationPanel != null) {
			// stopForeground(false) leaves the notification posted, so it is cancelled here;
			// clearing the field makes the next onStartCommand build a new panel.
			notificationPanel.notificationCancel();
			notificationPanel = null;
		}

		super.onDestroy();
	}

	// Show if player runs
	public final boolean isStarted() {
		// False when nothing has been saved yet.
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getBoolean(IS_STARTED_TAG, false);
	}

	// Save running status of player
	public final void saveStarted(boolean started) {
		getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit()
				.putBoolean(IS_STARTED_TAG, started)
				.apply();
	}

	public final String getCurrentChannelKey() {
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE).
				getString(CURRENT_CHANNEL_TAG, "");
	}

	public final void saveCurrentChannelKey(String value) {
		getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit()
				.putString(CURRENT_CHANNEL_TAG, value)
				.apply();
	}

	public final void restoreState() {
		boolean started = isStarted();
		String currentChannelKey = getCurrentChannelKey();

		// The channel is switched with isPlaying false; whether playback resumes is decided
		// afterwards from the saved flag. If no key matches, the channel from initPlayer stays.
		for (Channel channel : Channel.loadChannelList(this)) {
			if (channel.getFirebaseKey().equals(currentChannelKey)) {
				playerProtocol.startNewChannel(channel, false);
				break;
			}
		}

		// start requests audio focus first, so a restored service plays only once focus is
		// granted.
		if (started) {
			playerProtocol.start();
		} else {
			playerProtocol.stop();
		}
	}

	// Start the playback
	public final void playStreams() {
		// While casting is effective, playback runs on the cast device and the local radio stays
		// idle.
		if (chromeCastManager.isChromeCastEffective()) {
			chromeCastManager.playRemoteMediaPlayer();
		} else {
			radioManager.playStream();
		}

		// onStartCommand creates the panel before dispatching, so it is set when a command reaches
		// here.
		notificationPanel.applyNewState(true);

		remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);

		this.callbackSender.onStarted();

		// Saved so restoreState and toggle while casting know that playback was on.
		saveStarted(true);
	}

	// Stop the playback
	public final void stopStreams() {
		if (chromeCastManager.isChromeCastEffective()) {
			chromeCastManager.pauseRemoteMediaPlayer();
		} else {
			radioManager.stopStream();
		}

		// applyNewState(false) also clears artist and track from the panel.
		notificationPanel.applyNewState(false);

		remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);

		this.callbackSender.onStopped();

		saveStarted(false);
	}

	/**
	 * transientFocusLoss marks a short loss that should resume on regain; AUDIOFOCUS_LOSS clears
	 * it, so playback stays stopped when focus returns later.
	 */
	private void onAudioFocusChange(int focusChange) {
		switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
				// Example: a call takes focus transiently, transientFocusLoss becomes true and
				// playback stops; on regain the flag is cleared and playStreams restarts the
				// stream.
				if (this.wasPlayingBeforeFocusLoss || this.transientFocusLoss) {
					synchronized (this.focusLock) {
						this.wasPlayingBeforeFocusLoss = false;
						this.transientFocusLoss = false;
					}

					playStreams();
				}
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				synchronized (this.focusLock) {
					this.transientFocusLoss = true;
					this.wasPlayingBeforeFocusLoss = false;
				}

				// The can-duck case also stops playback instead of lowering the volume.
				stopStreams();

				break;
			case AudioManager.AUDIOFOCUS_LOSS:
				synchronized (this.focusLock) {
					this.transientFocusLoss = false;
					this.wasPlayingBeforeFocusLoss = false;
				}

				stopStreams();
			default:
				break;
		}
	}

	// Listener if focus changes during runtime
	public final AudioManager.OnAudioFocusChangeListener focusListener =
			this::onAudioFocusChange;

	// Controller for protocol of player
	public final PlayerServiceApi.Protocol playerProtocol = new PlayerServiceApi.Protocol() {
		@Override
		public void start() {
			// Playback starts only on AUDIOFOCUS_REQUEST_GRANTED; a failed request sets
			// focusGranted false and plays nothing, and any other result changes nothing.
			int res = audioManager.requestAudioFocus(focusListener,
					AudioManager.STREAM_MUSIC,
					AudioManager.AUDIOFOCUS_GAIN);

			synchronized (focusLock) {
				if (res == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
					focusGranted = false;
				} else if (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
					focusGranted = true;

					playStreams();
				}
			}
		}

		@Override
		public void setQualityHq(boolean state) {
			mSettingsManager.setIsStreamHQ(state);
		}

		@Override
		public void stop() {
			audioManager.abandonAudioFocus(focusListener);

			stopStreams();
		}

		@Override
		public void toggle() {
			// While casting, the radio here does not play; the saved started state tells.
			if (chromeCastManager.isChromeCastEffective() ? isStarted() : radioManager.isPlaying()) {
				stop();
			} else {
				start();
			}
		}

		@Override
		public void restart() {
			// Restarts the current stream directly, without the focus request, notification update
			// or lockscreen state that playStreams applies.
			radioManager.restartStream();

			callbackSender.onStarted();

			saveStarted(true);
		}

		@Override
		public void startNewChannel(Channel channel, boolean isPlaying) {
			PlayerService.this.channel = channel;

			// Only the player that currently carries playback, cast or local, switches channel.
			if (chromeCastManager.isChromeCastEffective()) {
				chromeCastManager.startNewChannel(PlayerService.this.channel);
			} else {
				radioManager.startNewChannel(PlayerService.this.channel, isPlaying);
			}

			if (notificationPanel != null) {
				// The old artist and track are cleared until metadata for the new channel arrives.
				notificationPanel.applyEmptyMetadata();
			}

			// restoreState later compares this saved key with each channel's getFirebaseKey.
			saveCurrentChannelKey(PlayerService.this.channel.getFirebaseKey());
		}

		@Override
		public void requestStatusBroadcast() {
			// The channel is always broadcast; the play state is sent only once radioManager
			// exists.
			callbackSender.currentChannel(channel);

			if (radioManager != null) {
				if (radioManager.isPlaying()) {
					callbackSender.onStarted();
				} else {
					callbackSender.onStopped();
				}
			}
		}

		@Override
		public void refreshNotification() {
			if (notificationPanel != null) {
				notificationPanel.refreshNotification();
			}
		}

		@Override
		public void terminate() {
			// stopSelf leads to onDestroy, which releases the player and cancels the notification.
			stopSelf();
		}
	};
}
