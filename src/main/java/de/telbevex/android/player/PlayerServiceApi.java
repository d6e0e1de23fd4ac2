/*
 * Drives PlayerService with commands sent as intents that start it. Sender turns each Protocol
 * call into a command name plus a channel and a boolean flag; IntentDispatcher reads them back
 * from the intent and calls the matching method on the service's Protocol. The command strings
 * appear once in Sender and once in dispatch, and both spots must change together or a command is
 * silently dropped.
 */
package de.telbevex.android.player;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import de.telbevex.android.model.Channel;

/**
 * The commands of PlayerService: Sender starts the service with one, and the service's
 * IntentDispatcher hands it to its Protocol.
 */
public class PlayerServiceApi {

	public static final String EXTRA_COMMAND = "de.telbevex.android.player.command";
	public static final String EXTRA_CHANNEL = "de.telbevex.android.player.channel";
	public static final String EXTRA_FLAG = "de.telbevex.android.player.flag";

	public interface Protocol {
		void start();

		void setQualityHq(boolean state);

		void stop();

		void toggle();

		void restart();

		void startNewChannel(Channel channel, boolean isPlaying);

		void requestStatusBroadcast();

		void refreshNotification();

		void terminate();
	}

	public static class Sender implements Protocol {
		private final Context context;

		public Sender(Context context) {
			this.context = context;
		}

		/**
		 * Every command carries all three extras, a null channel and a false flag where unused.
		 */
		private void send(String command, Channel channel, boolean flag) {
			// PlayerService goes to the foreground in onStartCommand, before it handles the command.
			ContextCompat.startForegroundService(context, new Intent(context, PlayerService.class)
					.putExtra(EXTRA_COMMAND, command).putExtra(EXTRA_CHANNEL, channel).putExtra(EXTRA_FLAG, flag));
		}

		@Override public void start() { send("start", null, false); }

		/**
		 * The requested quality travels in the flag extra.
		 */
		@Override public void setQualityHq(boolean state) { send("setQualityHq", null, state); }

		@Override public void stop() { send("stop", null, false); }

		@Override public void toggle() { send("toggle", null, false); }

		@Override public void restart() { send("restart", null, false); }

		/**
		 * The channel travels serialized; the flag says whether to start playing.
		 */
		@Override public void startNewChannel(Channel channel, boolean isPlaying) { send("startNewChannel", channel, isPlaying); }

		@Override public void requestStatusBroadcast() { send("requestStatusBroadcast", null, false); }

		@Override public void refreshNotification() { send("refreshNotification", null, false); }

		@Override public void terminate() { send("terminate", null, false); }
	}

	public static class IntentDispatcher {
		public void dispatch(Intent intent, Protocol protocol) {
			String command = intent.getStringExtra(EXTRA_COMMAND);
			// A missing flag reads as false.
			boolean flag = intent.getBooleanExtra(EXTRA_FLAG, false);
			// An intent without a command, such as the service being restarted with its command
			// lost, does nothing.
			if (command == null) return;
			// Unknown names fall through every case and are ignored.
			switch (command) {
				case "start": protocol.start(); break;
				case "setQualityHq": protocol.setQualityHq(flag); break;
				case "stop": protocol.stop(); break;
				case "toggle": protocol.toggle(); break;
				case "restart": protocol.restart(); break;
				// The channel comes back as a copy, not the sender's object, which Channel's
				// key-based equals accounts for.
				case "startNewChannel": protocol.startNewChannel((Channel) intent.getSerializableExtra(EXTRA_CHANNEL), flag); break;
				case "requestStatusBroadcast": protocol.requestStatusBroadcast(); break;
				case "refreshNotification": protocol.refreshNotification(); break;
				case "terminate": protocol.terminate(); break;
			}
		}
	}
}
