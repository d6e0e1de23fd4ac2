/*
 * Polls a breaking-news JSON endpoint every minute and passes each new item to a callback, with an
 * alert sound. The constructor starts the timer when the supports_breaking_news resource is true.
 * Each tick sends a GET through the shared responseHandler, whose onSuccess parses the first item
 * and maps its category. showNews then drops repeats by comparing with the last title and message.
 * A failed request stops polling, and release cancels the handler and the timer. Separately, the
 * static methods register the device for the Backendless push channel "breakingNews" and record
 * the result in SettingsManager.
 */
package de.telbevex.android.manager;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.Log;

import com.backendless.Backendless;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.backendless.push.DeviceRegistrationResult;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import de.telbevex.android.R;
import de.telbevex.android.notification.NotificationPanel;
import de.telbevex.android.player.PlayerServiceApi;
import de.telbevex.android.utils.RadioRestClient;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BreakingNewsManager {
  public static final String TAG = BreakingNewsManager.class.getCanonicalName();
  public Context context;

  public BreakingNewsManagerCallbacks callbacks;

  /**
   * Last delivered pair, initially empty, so a poll that returns the same item again does not
   * alert twice.
   */
  public String lastTitle = "";
  public String lastMessage = "";

  public Timer timer;
  public JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {
    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
      Log.d(TAG, "onFailure: " + throwable.getMessage());
      super.onFailure(statusCode, headers, responseString, throwable);
      // A single failed request ends polling until startTimer is called again.
      stopTimer();
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
      Log.d(TAG, "onSuccess: ");
      super.onSuccess(statusCode, headers, response);
      JSONArray meldungen = null;
      try {
        meldungen = response.getJSONArray("meldung");
      } catch (JSONException e) {
        // Accepts either {"meldung": [...]} or one bare object, which is wrapped in a one-element
        // array; only element 0 is read.
        meldungen = new JSONArray();
        meldungen.put(response);
      }

      String message = "";
      String category = "";
      try {
        try {
          message = ((JSONObject) meldungen.get(0)).getString("text");
        } catch (JSONException e) {
          //no worries - we already initialized message with ""
        }

        // "cat" is 1-based and defaults to 4. "2" becomes index 1, a missing value becomes index
        // 3, and "0" becomes -1, which leaves the category empty.
        int rubric = 4;
        try {
          rubric = Integer.valueOf(((JSONObject) meldungen.get(0)).getString("cat"));
        } catch (Exception e) {
          //no worries - we already initialized rubric with 4
        }
        String[] categories = context.getResources().getStringArray(R.array.breaking_news_categories);
        rubric--;
        if (rubric >= 0 && rubric < categories.length) {
          category = categories[rubric];
        }
        // An item with empty or missing text is ignored.
        if (!message.isEmpty()) {
          showNews(category, message);
        }
      } catch (Exception e) {
        // Reached, for example, when element 0 is not a JSONObject, since the cast's
        // ClassCastException is not caught by the inner JSONException handler.
        e.printStackTrace();
      }
    }
  };

  public static boolean areBreakingNewsAvailable(Context context) {
    return context.getResources().getBoolean(R.bool.supports_breaking_news);
  }

  /**
   * Interface to implement to get breaking news items.
   */
  public interface BreakingNewsManagerCallbacks {
    void showBreakingNews(String title, String message);
  }

  public BreakingNewsManager(Context context, BreakingNewsManagerCallbacks callbacks) {
    this.context = context;
    this.callbacks = callbacks;

    if (areBreakingNewsAvailable(context)) {
      startTimer();
    }
  }

  public static void registerDeviceForBackendlessBreakingNews(Context context) {
    SettingsManager settingsManager = new SettingsManager(context);
    //calculate the expiration date
    Calendar expiration = Calendar.getInstance();
    // The registration expires six months from the moment of the call.
    expiration.add(Calendar.MONTH, 6);
    Backendless.Messaging.registerDevice(
        //add the channel names that this device will be registered for
        new ArrayList<String>() {{
          add("breakingNews");
        }},
        //set the expiration date for the registration
        expiration.getTime(),
        new AsyncCallback<DeviceRegistrationResult>() {
          @Override
          public void handleResponse(DeviceRegistrationResult response) {
            Log.d(TAG, "Registered on backendless");

            // Both outcomes recreate the notification channel and refresh the player notification
            // so it reflects the stored flag.
            settingsManager.setLocalBreakingnews(true);
            NotificationPanel.createChannel(context);
            new PlayerServiceApi.Sender(context).refreshNotification();
          }

          @Override
          public void handleFault(BackendlessFault fault) {
            Log.d(TAG, "Could not register on backendless");

            // Clearing the flag means subscribeIfAvailable will not attempt registration again
            // until the setting is turned back on.
            settingsManager.setLocalBreakingnews(false);

            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.log(fault.toString());
            crashlytics.log("channel: breakingNews");
            crashlytics.log("expiration date: " + expiration.getTime());
            crashlytics.recordException(new RuntimeException("Could not register on backendless"));

            NotificationPanel.createChannel(context);
            new PlayerServiceApi.Sender(context).refreshNotification();
          }
        }
    );
  }

  /**
   * Subscribe to breaking news if it is set in settings.
   *
   * @param c Context to be used
   */
  public static void subscribeIfAvailable(Context c) {
    SettingsManager settingsManager = new SettingsManager(c);
    if (settingsManager.isLocalBreakingnews() && areBreakingNewsAvailable(c)) {
      registerDeviceForBackendlessBreakingNews(c);
    }
  }

  /**
   * Returns true and stores the pair only when the title or message differs from the last one
   * delivered.
   */
  public final boolean updateLastNews(String title, String message) {
    if (lastTitle.equals(title) && lastMessage.equals(message)) {
      return false;
    }
    lastTitle = title;
    lastMessage = message;
    return true;
  }

  public final void playAlertSound() {
    MediaPlayer mp = MediaPlayer.create(context, R.raw.amspush);
    mp.setOnCompletionListener(player -> {
      if (player != null) {
        player.release();
      }
    });

    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    // The sound plays only when the notification stream volume is above zero; otherwise the player
    // is released at once instead of on completion.
    int vol = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
    if (vol != 0) {
      mp.start();
    } else {
      mp.release();
    }
  }

  public final void showNews(String title, String message) {
    Log.v(TAG, "showBreakingNews, title = " + title + " message = " + message);
    // This flag is cleared on every call, including duplicates that are not shown.
    context.getSharedPreferences("GCM_PREFERENCES", Context.MODE_PRIVATE)
        .edit().putBoolean("BREAKING_NEWS_NEW_MESSAGE", false).apply();

    if (updateLastNews(title, message)) {
      // The title passed here is the category name from onSuccess, possibly empty.
      callbacks.showBreakingNews(title, message);
      playAlertSound();
    }
  }

  public final void startTimer() {
    final String breakingNewsLink = context.getString(R.string.breaking_news_link);
    // Any running timer is cancelled first so only one poll loop exists; the new one fires
    // immediately, then every 60000 ms.
    if (timer != null) {
      timer.purge();
      timer.cancel();
    }
    timer = new Timer();
    timer.scheduleAtFixedRate(new TimerTask() {
      public void run() {
        Log.d(TAG, "fetch news at: " + breakingNewsLink);
        // With an empty link the task still runs each minute but sends nothing.
        if (!TextUtils.isEmpty(breakingNewsLink)) {
          RadioRestClient.get(breakingNewsLink, null, responseHandler);
        }
      }
    }, 0, 60 * 1000); //run every minute
  }

  public final void stopTimer() {
    if (timer != null) {
      timer.purge();
      timer.cancel();
      // Nulling the field makes repeated stopTimer calls harmless and lets startTimer create a
      // fresh Timer.
      timer = null;
    }
  }

  /**
   * To be called when the breaking news are no longer needed. Does all the required cleanup.
   */
  public void release() {
    if (responseHandler != null) {
      // Cancels the request this handler is serving before the timer stops.
      responseHandler.sendCancelMessage();
    }
    stopTimer();
  }
}
