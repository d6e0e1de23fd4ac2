/*
 * Receives push messages through the Backendless FCM base class and turns any message that has
 * both a title and a text into a system notification that opens MainActivity. On Android O and
 * later, a notification channel with a custom sound is created before the notification is built;
 * earlier versions take the sound from the builder. Every notification is posted under the same
 * id, so a new one replaces the one still shown.
 */
package de.telbevex.android.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.backendless.push.BackendlessFCMService;

import de.telbevex.android.R;
import de.telbevex.android.ui.activity.MainActivity;

public class MyBackendlessFCMService  extends BackendlessFCMService {
    public static final String channelId = "de.telbevex.android.herford"+MyBackendlessFCMService.class.getSimpleName();

    public static void showNotificationIfPossible(Context context, String title, String msg){

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // raw resource id of the notification sound
            Uri sound = Uri.parse("android.resource://" + context.getPackageName() + "/2131689472");
            Intent intent = new Intent(context, MainActivity.class);
            int sdkInt = Build.VERSION.SDK_INT;
            // With request code 0 and the same intent, each call matches the same PendingIntent;
            // FLAG_IMMUTABLE keeps the intent unchangeable by the receiving side.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                    intent, PendingIntent.FLAG_IMMUTABLE);
            if (sdkInt >= Build.VERSION_CODES.O) {
                // Creating a channel whose id already exists does not change its sound or
                // importance, so changes here only take effect for a channel id not yet created.
                NotificationChannel channel = new NotificationChannel(channelId, context.getString(R.string.app_name),
                        NotificationManager.IMPORTANCE_DEFAULT);

                AudioAttributes att = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();
                channel.setSound(sound, att);
                notificationManager.createNotificationChannel(channel);
            }

            final NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context,channelId)
                            .setSmallIcon(sdkInt >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.impressum : R.drawable.icon)
                            .setContentTitle(title)
                            .setChannelId(channelId)
                            .setSound(sound)
                            .setContentText(msg)
                            .setContentIntent(contentIntent)
                            .setAutoCancel(true);

            Notification notification = mBuilder.build();
            // The fixed id 3 makes each new push replace the previous notification.
            notificationManager.notify(3, notification);
        }
    }
    @Override
    @SuppressWarnings("unchecked")
    public boolean onMessage( Context context, Intent intent )
    {
        String msg = intent.getStringExtra("android-content-text");
        String title = intent.getStringExtra("android-content-title");
        // Messages that lack a title or a text are dropped without a notification.
        if(title!=null && msg!=null){
            showNotificationIfPossible(this, title, msg);
        }
        return false;
    }
}
