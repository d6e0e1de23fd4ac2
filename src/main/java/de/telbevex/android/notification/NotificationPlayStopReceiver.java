package de.telbevex.android.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.telbevex.android.player.PlayerServiceApi;

/** The player notification's buttons: play/stop toggles the player, removing the notification ends it. */
public class NotificationPlayStopReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		PlayerServiceApi.Sender sender = new PlayerServiceApi.Sender(context);
		if ("notification_play_stop".equals(intent.getAction())) {
			sender.toggle();
		} else if ("notification_delete".equals(intent.getAction())) {
			sender.terminate();
		}
	}
}
