/*
 * Casts the current channel to a remote-playback device found by MediaRouter. start registers this
 * object as a MediaRouter callback, and route events from then on report to the callbacks whether
 * any cast device can be picked. Selecting such a route creates a RemotePlaybackClient and plays
 * the channel's stream on it; unselecting it releases the client. The client field is the shared
 * state: it is non-null only between selection and unselection, and the play, pause and volume
 * methods do nothing without it.
 */
package de.telbevex.android.manager;

import android.content.Context;
import android.net.Uri;

import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;
import androidx.mediarouter.media.RemotePlaybackClient;

import de.telbevex.android.model.Channel;

/**
 * Casting the channel: MediaRouter finds the remote-playback routes (cast devices); while one is
 * selected the stream plays there and its volume is reported as 0..1.
 */
public class ChromeCastManager extends MediaRouter.Callback {

	/**
	 * The states reported through onStateChanged, from selection (START_STEAMING, then PLAY), the
	 * pause and play calls, and unselection (STOP_STREAMING).
	 */
	public enum RemotePlayerState { STOP_STREAMING, PLAY, PAUSE, START_STEAMING }

	public interface ChromeCastManagerCallbacks {
		void onReadyToCast();

		void onNotReadyToCast();

		void onVolumeChanged(double volume);

		void onStateChanged(RemotePlayerState state);
	}

	private final Context context;
	private final ChromeCastManagerCallbacks callbacks;
	private final MediaRouter router;
	/**
	 * Only routes offering remote playback match, so the route count and the selection checks
	 * ignore routes that can only mirror audio or video.
	 */
	private final MediaRouteSelector selector = new MediaRouteSelector.Builder()
			.addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK).build();
	private Channel channel;
	/**
	 * Set in onRouteSelected and cleared in onRouteUnselected; isChromeCastEffective and the
	 * playback methods test it.
	 */
	private RemotePlaybackClient client;

	/** callbacks may be null. */
	public ChromeCastManager(Context context, Channel channel, ChromeCastManagerCallbacks callbacks) {
		this.context = context;
		this.channel = channel;
		this.callbacks = callbacks;
		router = MediaRouter.getInstance(context);
	}

	public void start() {
		// Discovery is requested for as long as the callback stays registered, so routes keep
		// arriving through onRouteAdded.
		router.addCallback(selector, this, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
		// Reports the routes already known, since MediaRouter does not replay earlier additions to
		// a new callback.
		onRouteChanged(router, null);
	}

	public MediaRouteSelector getMediaRouteSelector() {
		return selector;
	}

	public int getRouteCount() {
		int count = 0;
		for (MediaRouter.RouteInfo route : router.getRoutes()) {
			// The default route is the device itself, so it is not counted even though it may
			// match the selector.
			if (!route.isDefault() && route.matchesSelector(selector)) count++;
		}
		return count;
	}

	/** True while a cast device plays instead of this device. */
	public boolean isChromeCastEffective() {
		return client != null;
	}

	/** Sets the cast device's volume level. */
	public void updateChromeCastVolume(double volume) {
		if (client != null) router.getSelectedRoute().requestSetVolume((int) volume);
	}

	public void playRemoteMediaPlayer() {
		if (client == null) return;
		// HQ or LQ is read fresh on each call, so a changed setting takes effect at the next play
		// or channel change.
		String stream = channel.getStreamUrl(new SettingsManager(context).isStreamHQ());
		client.play(Uri.parse(stream), "audio/mpeg", null, 0, null, null);
		if (callbacks != null) callbacks.onStateChanged(RemotePlayerState.PLAY);
	}

	public void pauseRemoteMediaPlayer() {
		if (client == null) return;
		client.pause(null, null);
		if (callbacks != null) callbacks.onStateChanged(RemotePlayerState.PAUSE);
	}

	public void startNewChannel(Channel channel) {
		this.channel = channel;
		playRemoteMediaPlayer();
	}

	@Override
	public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
		onRouteChanged(router, route);
	}

	@Override
	public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
		onRouteChanged(router, route);
	}

	@Override
	public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
		// With no callbacks there is no one to tell, so the route count is not even computed.
		if (callbacks == null) return;
		if (getRouteCount() > 0) callbacks.onReadyToCast();
		else callbacks.onNotReadyToCast();
	}

	@Override
	public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route, int reason) {
		// Picking the phone itself or a non-remote route leaves any client as it is and starts
		// nothing.
		if (route.isDefault() || !route.matchesSelector(selector)) return;
		client = new RemotePlaybackClient(context, route);
		if (callbacks != null) callbacks.onStateChanged(RemotePlayerState.START_STEAMING);
		// Playing right away sends the channel that was current when the route was picked.
		playRemoteMediaPlayer();
	}

	@Override
	public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route, int reason) {
		// Also reached for routes this class never made a client for; the null check keeps those
		// from reporting STOP_STREAMING.
		if (client == null) return;
		client.release();
		client = null;
		if (callbacks != null) callbacks.onStateChanged(RemotePlayerState.STOP_STREAMING);
	}

	@Override
	public void onRouteVolumeChanged(MediaRouter router, MediaRouter.RouteInfo route) {
		// A maximum of zero would divide by zero, so such routes report nothing.
		if (callbacks != null && client != null && route.getVolumeMax() > 0) {
			// Normalises to 0..1; for example a volume of 7 out of 15 reports about 0.467.
			callbacks.onVolumeChanged(route.getVolume() / (double) route.getVolumeMax());
		}
	}
}
