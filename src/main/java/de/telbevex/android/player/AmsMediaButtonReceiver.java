/*
 * Turns every media button broadcast into a toggle command for the player service, sent through
 * PlayerServiceApi.Sender. A key event is acted on only on ACTION_UP; an intent with no key event
 * extra, or a null one, toggles at once.
 */
package de.telbevex.android.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * BroadcastReceiver for handling remote control commands.
 */
public class AmsMediaButtonReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.hasExtra(Intent.EXTRA_KEY_EVENT)) {
			KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

			if (keyEvent != null) {
				// Toggle only when the key is released
				int action = keyEvent.getAction();
				// A press sends ACTION_DOWN and then ACTION_UP; reacting to both would toggle
				// twice.
				if (action == KeyEvent.ACTION_UP) {
					PlayerServiceApi.Sender sender = new PlayerServiceApi.Sender(context);
					sender.toggle();
				}
			} else {
				PlayerServiceApi.Sender sender = new PlayerServiceApi.Sender(context);
				sender.toggle();
			}
		} else {
			PlayerServiceApi.Sender sender = new PlayerServiceApi.Sender(context);
			sender.toggle();
		}
	}
}
