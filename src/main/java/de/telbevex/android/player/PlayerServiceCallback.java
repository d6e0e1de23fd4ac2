/*
 * Reports PlayerService events to the screens as broadcasts limited to this app. Sender puts an
 * event name, plus a channel only for currentChannel, into an intent; Receiver registers one
 * unexported receiver that matches the name and calls the Protocol method. Event names are string
 * literals shared by both sides, so a renamed one is silently dropped.
 */
package de.telbevex.android.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

import de.telbevex.android.model.Channel;

/** PlayerService's news for the screens, as broadcasts inside the app: Sender sends, Receiver hands them to a Protocol. */
public class PlayerServiceCallback {

	public static final String ACTION = "de.telbevex.android.player.PlayerServiceCallback";

	public interface Protocol {
		void currentChannel(Channel channel);

		void onStarted();

		void onStopped();

		void onStreamFailed();
	}

	public static class Sender implements Protocol {
		private final Context context;

		public Sender(Context context) {
			this.context = context;
		}

		private void send(String event, Channel channel) {
			// Every event carries a channel extra, null except for currentChannel.
			context.sendBroadcast(new Intent(ACTION).setPackage(context.getPackageName())
					.putExtra("event", event).putExtra("channel", channel));
		}

		@Override public void currentChannel(Channel channel) { send("currentChannel", channel); }

		@Override public void onStarted() { send("onStarted", null); }

		@Override public void onStopped() { send("onStopped", null); }

		@Override public void onStreamFailed() { send("onStreamFailed", null); }
	}

	/** Holds one registration: registering again replaces the earlier one. */
	public static class Receiver {
		private BroadcastReceiver receiver;

		public void registerReceiver(Context context, Protocol protocol) {
			// Drops the earlier registration, so one Receiver delivers each broadcast to a single
			// Protocol.
			unRegisterReceiver(context);
			receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context c, Intent intent) {
					String event = intent.getStringExtra("event");
					// The channel arrives as a deserialized copy, not the object the service
					// holds.
					if ("currentChannel".equals(event)) protocol.currentChannel((Channel) intent.getSerializableExtra("channel"));
					else if ("onStarted".equals(event)) protocol.onStarted();
					else if ("onStopped".equals(event)) protocol.onStopped();
					else if ("onStreamFailed".equals(event)) protocol.onStreamFailed();
				}
			};
			// Not exported, so broadcasts from other apps with the same action are not delivered.
			ContextCompat.registerReceiver(context, receiver, new IntentFilter(ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);
		}

		public void unRegisterReceiver(Context context) {
			if (receiver != null) {
				// Must be the context used to register, or Android throws
				// IllegalArgumentException.
				context.unregisterReceiver(receiver);
				receiver = null;
			}
		}
	}
}
