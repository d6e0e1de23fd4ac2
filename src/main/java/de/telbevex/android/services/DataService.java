/*
 * Runs an Android service that keeps the current lists of traffic messages (verkehr) and radar
 * events (blitzer) and refreshes them through a DataFetcher thread. Intents passed to
 * handleCommand pick a launch mode, which clears the Handler queue and schedules one-shot or
 * repeating fetch Runnables. Fetch results arrive in fetchCallback, are merged into the database
 * through DBHelper, and are posted to EventBus as TrafficUpdate or RadarUpdate. Location and
 * settings-change broadcasts re-query the stored messages for the current position, recompute
 * distances and may raise one notification for the nearest new message. onCreate must run first,
 * since it creates the DBHelper, SettingsManager and fetcher that the other methods use.
 */
package de.telbevex.android.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import de.telbevex.android.loader.DataFetcher;

import de.telbevex.android.R;
import de.telbevex.android.database.DBHelper;
import de.telbevex.android.manager.SettingsManager;
import de.telbevex.android.app.model.Event;
import de.telbevex.android.app.model.IEvent;
import de.telbevex.android.app.model.Meldung;
import de.telbevex.android.notification.Events;
import de.telbevex.android.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class DataService extends Service {

    public static final String logTag = DataService.class.getSimpleName();

    /**
     * Extra key whose string value handleCommand compares against the MODE_ and UPDATE_ constants
     * below to choose what to schedule.
     */
    public static final String PARAM_LAUNCH_MODE = "com.innomos.android.ams.services.dataservice.launch_mode";
    public static final String UPDATE_TRAFFIC = "update_traffic";
    public static final String UPDATE_RADAR = "update_radar";
    public static final String UPDATE_ALL = "update_all";
    /**
     * UPDATE_MELDUNG_ITEM and UPDATE_EVENT_ITEM are each used both as an intent action and as the
     * extra key that carries the serialized item to store.
     */
    public static final String UPDATE_MELDUNG_ITEM = "com.innomos.android.ams.services.dataservice.update_meldung_item";
    public static final String UPDATE_EVENT_ITEM = "com.innomos.android.ams.services.dataservice.update_event_item";

    public static final String MODE_SHUTDOWN = "shutdown_mode";
    public static final String MODE_BACKGROUND = "background_mode";
    public static final String MODE_FOREGROUND = "foreground_mode";
    /**
     * Extra key for a message text handed to dataFetcher.sendMeldung; when present, it also stops
     * the FOREGROUND and UPDATE_ALL modes from rescheduling fetches.
     */
    public static final String SEND_MELDUNG = "com.innomos.android.ams.services.DataService.send_meldung";

    public boolean isVerkehrDataLoaded = false;
    public boolean isBlitzerDataLoaded = false;

    /**
     * Null until the first launch-mode intent, then true in background mode and false in
     * foreground mode; passed to loadVerkehr and used to skip repeated switches to the same mode.
     */
    public Boolean backgroundMode = null;

    public final IBinder binder = new DataServiceBinder();
    /**
     * Bound to the Looper of the thread that constructs the service; every fetch Runnable is
     * posted here, so removeCallbacksAndMessages(null) cancels all pending fetches at once.
     */
    public final Handler handler = new Handler();

    public DataFetcher dataFetcher;

    /**
     * One-shot fetch triggers; requestVerkehr and requestBlitzer re-arm the periodic Runnables
     * themselves, so even a single post leads to repeating fetches.
     */
    public final Runnable verkehrRequest = new Runnable() {
        @Override
        public void run() {
            requestVerkehr();
        }
    };
    public final Runnable blitzerRequest = new Runnable() {
        @Override
        public void run() {
            requestBlitzer();
        }
    };

    /**
     * Each run fetches and then posts itself again after 60 * 10000 = 600,000 ms, which is ten
     * minutes.
     */
    public final Runnable verkehrPeriodicRequest = new Runnable() {
        @Override
        public void run() {
            requestVerkehr();
            handler.postDelayed(this, 60 * 10000);
        }
    };

    public final Runnable blitzerPeriodicRequest = new Runnable() {
        @Override
        public void run() {
            requestBlitzer();
            handler.postDelayed(this, 60 * 10000);
        }
    };

    /**
     * Guards the replacement of verkehr and blitzer inside fetchCallback.
     */
    public final Object lock = new Object();
    /**
     * Last position received from LocationService; null when no position is known, and passed
     * unchanged to database queries and to loadVerkehr.
     */
    public Location location = null;
    public List<Meldung> verkehr;
    public List<Event> blitzer;
    public DBHelper dbHelper;
    public SettingsManager settingsManager;

    /**
     * A null position still reloads the messages, querying with a null location, but skips
     * updateDistance, which needs a location.
     */
    public final BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(LocationService.ACTION)) {
                location = intent.getParcelableExtra(LocationService.POSITION);
                synchronized (dbHelper) {
                    if (location != null) {
                        verkehr = dbHelper.getMeldungsByLocation(location);
                        updateDistance();
                    } else {
                        verkehr = dbHelper.getMeldungsByLocation(null);
                    }
                    EventBus.getDefault().post(new Events.TrafficUpdate(verkehr));
                }
            }
        }
    };


    public final BroadcastReceiver settingsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(SettingsManager.SETTINGS_CHANGE)) {
                String key = intent.getStringExtra("command");
                // Only the radius key umkreis_km and parking_filter change which stored messages
                // match, so other settings changes are ignored.
                if ("umkreis_km".equals(key) || "parking_filter".equals(key)) {
                    synchronized (dbHelper) {
                        verkehr = dbHelper.getMeldungsByLocation(location);
                        updateDistance();
                        EventBus.getDefault().post(new Events.TrafficUpdate(verkehr));
                    }
                }
            }
        }
    };

    /**
     * Scratch list used only inside updateDistance; it is cleared at the end of each call that
     * does work.
     */
    public final ArrayList<Meldung> pendingNotifications = new ArrayList<>();
    /**
     * Called by DataFetcher when a load finishes. A null list is treated as empty, and an empty
     * result is still posted, so subscribers can clear their views.
     */
    public final DataFetcher.UpdateCallback fetchCallback = new DataFetcher.UpdateCallback() {
        @Override
        public void updateComplete(int type, List<?> items) {
            // type 1: traffic messages, type 2: radar events
            if (type == 1) {
                synchronized (lock) {
                    if (items == null)
                        items = new ArrayList<>();
                    verkehr = (List<Meldung>) items;
                    if (verkehr.size() > 0) {
                        // Non-empty results are written to the database first and their distances
                        // updated; the list is then re-read by location, so subscribers get the
                        // stored, filtered set rather than the raw download.
                        dbHelper.synchronizeMeldung(verkehr);
                        updateDistance();
                        verkehr = dbHelper.getMeldungsByLocation(location);
                    }
                }
                EventBus.getDefault().post(new Events.TrafficUpdate(verkehr));

            } else if (type == 2) {
                synchronized (lock) {
                    if (items == null)
                        items = new ArrayList<>();
                    blitzer = (List<Event>) items;
                    if (blitzer.size() > 0) {
                        // The list returned by synchronizeEvents replaces the downloaded one.
                        blitzer = dbHelper.synchronizeEvents(blitzer);
                    }

                }
                EventBus.getDefault().post(new Events.RadarUpdate(blitzer));
            }
        }

    };

    /**
     * Binds with an explicit intent for this class; the caller's ServiceConnection receives a
     * DataServiceBinder.
     */
    public static boolean bindToService(Context context, ServiceConnection serviceConnection, int flags) {
        Intent serviceIntent = new Intent(context, DataService.class);
        return context.bindService(serviceIntent, serviceConnection, flags);
    }


    public DataService() {
        super();
    }


    /**
     * Replaces a null list with an empty one so callers never get null; the returned list is the
     * live field.
     */
    public List<Event> getBlitzer() {
        if (blitzer == null)
            blitzer = new ArrayList<>();
        return blitzer;
    }

    public List<Meldung> getVerkehr() {
        if (verkehr == null)
            verkehr = new ArrayList<>();
        return verkehr;
    }

    /**
     * Item actions store a single item and return at once, leaving schedules untouched. Otherwise
     * the launch mode decides: BACKGROUND keeps only a ten-minute traffic poll, FOREGROUND fetches
     * traffic after 10 s and radar after 15 s, SHUTDOWN cancels everything and stops the service,
     * and the UPDATE_ modes fetch immediately. A SEND_MELDUNG extra is sent after mode handling,
     * even when no mode is given.
     */
    public void handleCommand(Intent intent) {
        if (intent == null) {
            return;
        }


        String actionString = intent.getAction();
        if (actionString != null) {
            if (actionString.equals(UPDATE_MELDUNG_ITEM)) {
                Meldung meldung = (Meldung) intent.getSerializableExtra(UPDATE_MELDUNG_ITEM);
                dbHelper.insertOrUpdateMeldung(meldung,false);
                return;
            } else if (actionString.equals(UPDATE_EVENT_ITEM)) {
                IEvent event = (IEvent) intent.getSerializableExtra(UPDATE_EVENT_ITEM);
                dbHelper.insertOrUpdateEvent(event,false);
                return;
            }
        }
        String launchMode = intent.getStringExtra(PARAM_LAUNCH_MODE);
        if (MODE_BACKGROUND.equals(launchMode)) {
            // Only a switch from null or foreground clears the queue, so repeated BACKGROUND
            // intents do not reset the ten-minute timer.
            if (backgroundMode == null || backgroundMode == false) {
                backgroundMode = true;
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(verkehrPeriodicRequest, 60 * 10000);
            }
        } else if (MODE_FOREGROUND.equals(launchMode)) {
            if (backgroundMode == null || backgroundMode == true) {
                backgroundMode = false;
                // When a message is being sent, only the mode flag changes and the existing
                // schedule is kept.
                if (!intent.hasExtra(SEND_MELDUNG)) {
                    handler.removeCallbacksAndMessages(null);

                    handler.postDelayed(blitzerRequest, 15000);
                    handler.postDelayed(verkehrRequest, 10000);
                }
            }
        } else if (MODE_SHUTDOWN.equals(launchMode)) {
            backgroundMode = true;
            handler.removeCallbacksAndMessages(null);
            stopSelf();
        } else if (UPDATE_TRAFFIC.equals(launchMode)) {
            if (backgroundMode == null || backgroundMode == true) {
                backgroundMode = false;
            }
            // UPDATE_TRAFFIC and UPDATE_RADAR always clear the queue and fetch now; UPDATE_ALL
            // does so only on a mode switch and when no message is being sent.
            handler.removeCallbacksAndMessages(null);
            handler.post(verkehrRequest);
        } else if (UPDATE_RADAR.equals(launchMode)) {
            if (backgroundMode == null || backgroundMode == true) {
                backgroundMode = false;
            }
            handler.removeCallbacksAndMessages(null);
            handler.post(blitzerRequest);
        } else if (UPDATE_ALL.equals(launchMode)) {
            if (backgroundMode == null || backgroundMode == true) {
                backgroundMode = false;
                if (!intent.hasExtra(SEND_MELDUNG)) {
                    handler.removeCallbacksAndMessages(null);

                    handler.post(blitzerRequest);
                    handler.post(verkehrRequest);
                }
            }
        }


        if (intent.hasExtra(SEND_MELDUNG)) {
            String meldung = intent.getStringExtra(SEND_MELDUNG);
            dataFetcher.sendMeldung(meldung);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        settingsManager = new SettingsManager(getApplicationContext());
        dbHelper = new DBHelper(getApplicationContext());

        // The fetcher runs as its own thread and is started here, before any load or send call can
        // reach it.
        dataFetcher = new DataFetcher(getApplicationContext(), R.raw.park_house_info);
        dataFetcher.start(); // start thread

        IntentFilter locationFilter = new IntentFilter(LocationService.ACTION);
        // Both receivers are registered as not exported, so only broadcasts from within this app
        // reach them.
        ContextCompat.registerReceiver(this, locationReceiver, locationFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        IntentFilter settingsFilter = new IntentFilter(SettingsManager.SETTINGS_CHANGE);
        ContextCompat.registerReceiver(this, settingsReceiver, settingsFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onDestroy() {
        // These four Runnables are removed before the fetcher thread is interrupted, so no queued
        // fetch runs after teardown.
        handler.removeCallbacks(verkehrPeriodicRequest);
        handler.removeCallbacks(blitzerPeriodicRequest);
        handler.removeCallbacks(verkehrRequest);
        handler.removeCallbacks(blitzerRequest);
        unregisterReceiver(locationReceiver);
        unregisterReceiver(settingsReceiver);

        try {
            dataFetcher.interrupt();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Re-arms the ten-minute radar poll before fetching, so polling continues while the device is
     * offline and the fetch itself is skipped.
     */
    public void requestBlitzer() {
        handler.removeCallbacks(blitzerPeriodicRequest);
        handler.postDelayed(blitzerPeriodicRequest, 60 * 10000);
        if (Utils.isOnline(getApplicationContext()))
            dataFetcher.loadBlitzer(fetchCallback);
    }

    public void requestVerkehr() {
        handler.removeCallbacks(verkehrPeriodicRequest);
        handler.postDelayed(verkehrPeriodicRequest, 60 * 10000);
        if (Utils.isOnline(getApplicationContext()))
            dataFetcher.loadVerkehr(fetchCallback, location, settingsManager.getUmkreisKM(), backgroundMode);
    }

    /**
     * Recomputes each message's distance to location and collects the messages that may notify and
     * have not yet been shown, then notifies only the nearest of them. For example, pending
     * distances 3.2, 0.8 and 1.5 notify the 0.8 message, and the other two stay unshown for a
     * later call. Distances are then written back with synchronizeDistance. Nothing happens when
     * location is null or verkehr is null or empty.
     */
    public void updateDistance() {
        if (location != null && verkehr != null && verkehr.size() > 0) {
            for (Meldung meldung : verkehr) {
                meldung.updateDistance(location);
                if (meldung.canWeShowNotification()) {
                    if (!meldung.isNotificationShown()) {
                        pendingNotifications.add(meldung);
                    }
                }
            }
            // With notifications disabled the pending list is still cleared, so nothing is kept
            // for later.
            if (settingsManager.isNotificationEnable()) {
                int count = pendingNotifications.size();
                if (count > 0) {
                    Meldung nearest = pendingNotifications.get(0);

                    for (int i = 1; i < count; i++) {
                        Meldung candidate = pendingNotifications.get(i);
                        if (nearest.getDistance() > candidate.getDistance()) {
                            nearest = candidate;
                        }
                    }
                    Utils.showNotification(getApplicationContext(), nearest);
                    // Marks the message so later calls no longer collect it.
                    nearest.setNotificationShown(true);
                }
            }
            pendingNotifications.clear();
            dbHelper.synchronizeDistance(verkehr);
        }
    }

    /**
     * Reloads messages for the current location and refreshes distances and notifications; unlike
     * the receivers, it posts no EventBus event.
     */
    public List<Meldung> updateVerkehr() {
        verkehr = dbHelper.getMeldungsByLocation(location);
        updateDistance();
        return verkehr;
    }

    /**
     * Handed out by onBind so bound clients can call the service's methods directly.
     */
    public class DataServiceBinder extends Binder {
        public DataService getService() {
            return DataService.this;
        }
    }
}
