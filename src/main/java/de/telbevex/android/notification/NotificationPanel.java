package de.telbevex.android.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import de.telbevex.android.R;
import de.telbevex.android.model.Metadata;
import de.telbevex.android.player.PlayerService;
import de.telbevex.android.ui.activity.MainActivity;

/**
 * Class to build the notification shown when the player is running.
 */
public class NotificationPanel {

	/**
	 * Changing this id creates a new channel on Android O and later, and any channel already made
	 * under the old id stays on the device with its own settings.
	 */
	public static final String CHANNEL_ID =
			"de.telbevex.android.herford_" + PlayerService.class.getSimpleName();

	/**
	 * PlayerService also starts its foreground notification under this id, so the foreground
	 * notification and the one updated here are the same.
	 */
	public static final int NOTIFICATION_ID = 2;

	// Service
	public Service service;

	// Notification builder
	public NotificationCompat.Builder builder;

	// Notification manager
	public NotificationManager notificationManager;

	// Views
	public RemoteViews remoteViews;

	/**
	 * Default constructor.
	 *
	 * @param service
	 * 		A {@link Service} object
	 */
	public NotificationPanel(final Service service) {
		this.service = service;

		notificationManager = (NotificationManager) this.service
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// On Android O and later a notification posted to a channel that does not exist is not
		// shown, so the channel is created before the first notify.
		createChannel(this.service);

		builder = new NotificationCompat.Builder(this.service, CHANNEL_ID)
				.setSmallIcon(R.drawable.impressum)
				.setChannelId(CHANNEL_ID)
				.setOngoing(false);

		remoteViews = new RemoteViews(this.service.getPackageName(), R.layout.notification_view);

		// setupActions sets the delete intent on builder, so builder and service must already be
		// assigned here.
		setupActions(remoteViews);

		builder.setContent(remoteViews);

		Intent intent = new Intent(this.service, MainActivity.class);

		builder.setContentIntent(PendingIntent.getActivity(this.service, 0, intent, PendingIntent.FLAG_IMMUTABLE));

		notificationManager.notify(NOTIFICATION_ID, builder.build());
	}

	public static void createChannel(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(
					CHANNEL_ID,
					context.getString(R.string.app_name),
					NotificationManager.IMPORTANCE_DEFAULT);

			// Channel sound and importance cannot be changed by the app once the channel exists,
			// so editing these lines only affects fresh installs.
			channel.setSound(null, null);

			NotificationManager notificationManager = (NotificationManager)
					context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.createNotificationChannel(channel);
		}
	}

	public final void setupActions(RemoteViews views) {
		Intent stopIntent = new Intent(service, NotificationPlayStopReceiver.class);
		stopIntent.setAction("notification_play_stop");

		views.setOnClickPendingIntent(
				R.id.play_stop,
				PendingIntent.getBroadcast(service, 0, stopIntent, PendingIntent.FLAG_IMMUTABLE));

		Intent deleteIntent = new Intent(service, NotificationPlayStopReceiver.class);
		deleteIntent.setAction("notification_delete");


		// Request code 1 keeps this broadcast apart from the play/stop one (code 0), which targets
		// the same receiver class.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(service, 1, deleteIntent, PendingIntent.FLAG_IMMUTABLE);
		builder.setDeleteIntent(pendingIntent);
	}

	/**
	 * Used when the player is stopped and metadata should be removed.
	 */
	public void applyEmptyMetadata() {
		remoteViews.setTextViewText(R.id.artist, "");
		remoteViews.setTextViewText(R.id.track, "");

		// No null guard here, unlike applyMetadata; the constructor always sets both fields.
		notificationManager.notify(NOTIFICATION_ID, builder.build());
	}

	/**
	 * Used if a new set of metadata are available.
	 *
	 * @param data
	 * 		A {@link Metadata} object
	 */
	public void applyMetadata(final Metadata data) {
		if (remoteViews != null && notificationManager != null) {
			//noinspection ConstantConditions
			remoteViews.setTextViewText(R.id.artist, data.getArtist());
			//noinspection ConstantConditions
			remoteViews.setTextViewText(R.id.track, data.getTrack());

			notificationManager.notify(NOTIFICATION_ID, builder.build());
		}
	}

	/**
	 * Used if the player state has changed.
	 *
	 * @param state
	 * 		true if the player is playing
	 */
	public void applyNewState(final boolean state) {
		// Stopping first swaps the icon and then clears artist and track, so the notification is
		// posted twice.
		if (!state) {
			setPlayStopIcon(R.drawable.btn_play_normal);

			applyEmptyMetadata();
		} else {
			setPlayStopIcon(R.drawable.btn_stop_normal);
		}
	}

	/**
	 * The same RemoteViews is reused for every build, so icon and text changes accumulate across
	 * calls instead of being reset.
	 */
	public final void setPlayStopIcon(final int drawable) {
		if (remoteViews != null && notificationManager != null) {
			remoteViews.setImageViewResource(R.id.play_stop, drawable);

			notificationManager.notify(NOTIFICATION_ID, builder.build());
		}
	}

	/**
	 * Builds a new Notification from the current RemoteViews state each time.
	 */
	public Notification getNotification() {
		return builder.build();
	}

	public void notificationCancel() {
		notificationManager.cancel(NOTIFICATION_ID);
	}

	public void refreshNotification() {
		notificationManager.notify(NOTIFICATION_ID, builder.build());
	}
}
