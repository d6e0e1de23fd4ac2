/*
 * Passes stream metadata between parts of the app as broadcasts limited to its own package. Sender
 * puts a serialized Metadata into an intent under "metadata"; Receiver registers an unexported
 * receiver for the same action and hands each payload to its Protocol. A Receiver must be
 * unregistered with the same context it was registered with.
 */
package de.telbevex.android.metadata;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

import de.telbevex.android.model.Metadata;

/** The stream's metadata as broadcasts inside the app: RadioManager sends, the player service and screens receive. */
public class MetadataServiceCallback {

	public static final String ACTION = "de.telbevex.android.metadata.MetadataServiceCallback";

	public interface Protocol {
		void onMetadataUpdate(Metadata metadata);
	}

	public static class Sender implements Protocol {
		private final Context context;

		public Sender(Context context) {
			this.context = context;
		}

		@Override
		public void onMetadataUpdate(Metadata metadata) {
			// Metadata is Serializable, which is what lets it travel as an intent extra.
			context.sendBroadcast(new Intent(ACTION).setPackage(context.getPackageName()).putExtra("metadata", metadata));
		}
	}

	/** Holds one registration: registering again replaces the earlier one. */
	public static class Receiver {
		private BroadcastReceiver receiver;

		public void registerReceiver(Context context, Protocol protocol) {
			// Drops any earlier registration first, so one Receiver never leaves two receivers
			// behind.
			unRegisterReceiver(context);
			receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context c, Intent intent) {
					// The cast expects exactly the object Sender put in; an intent without the
					// extra hands null to the protocol.
					protocol.onMetadataUpdate((Metadata) intent.getSerializableExtra("metadata"));
				}
			};
			ContextCompat.registerReceiver(context, receiver, new IntentFilter(ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);
		}

		public void unRegisterReceiver(Context context) {
			if (receiver != null) {
				context.unregisterReceiver(receiver);
				// Cleared so a second unregister call is a no-op.
				receiver = null;
			}
		}
	}
}
