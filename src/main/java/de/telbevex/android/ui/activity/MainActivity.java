/*
 * Runs the main screen: a TabHost with five tabs drives a ViewPager that cannot be swiped, next to
 * a full and a mini radio player fragment, an ad banner and breaking news. onCreate builds the
 * tabs first, then the managers and the mini player, then applies the intent's tab choice, the
 * first-start checks and the location-permission flow. Each onResume binds the data service with a
 * launch mode, registers the player and metadata broadcast receivers, and asks the player for its
 * status. Their callbacks push channel, play state and metadata into both player fragments. Volume
 * and cast state pass both ways between ChromeCastManager, the music stream and the radio
 * fragment.
 */
package de.telbevex.android.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import de.telbevex.android.R;
import de.telbevex.android.app2.view.AMSApp;
import de.telbevex.android.manager.AdManager;
import de.telbevex.android.manager.BreakingNewsManager;
import de.telbevex.android.manager.ChromeCastManager;
import de.telbevex.android.metadata.MetadataServiceCallback;
import de.telbevex.android.model.Channel;
import de.telbevex.android.model.Metadata;
import de.telbevex.android.notification.Events;
import de.telbevex.android.player.PlayerServiceApi;
import de.telbevex.android.player.PlayerServiceCallback;
import de.telbevex.android.services.DataService;
import de.telbevex.android.ui.adapter.PagerAdapter;
import de.telbevex.android.ui.fragment.MiniRadioFragment;
import de.telbevex.android.ui.fragment.RadioFragment;
import de.telbevex.android.ui.fragment.WebsiteFragment;
import de.telbevex.android.utils.FirebaseRemoteConfigHelper;
import de.telbevex.android.utils.Utils;
import de.telbevex.android.widget.CustomViewPager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Listens to its own tab host and pager so each follows the other, and receives callbacks from the
 * radio fragment, the breaking-news manager and the website fragment.
 */
public class MainActivity extends AMSActivity implements TabHost.OnTabChangeListener,
        ViewPager.OnPageChangeListener,
        RadioFragment.RadioFragmentListener,
        BreakingNewsManager.BreakingNewsManagerCallbacks,
        WebsiteFragment.WebLinkListener {

    public static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Intent extra holding a tab tag; selectTabFromIntent switches to that tab only when the value
     * is non-empty.
     */
    public static final String PARAM_SELECT_TAB_BY_TAG = "select_tab_by_tag";
    public static final String PARAM_ALERT_ID = "PARAM_ALERT_ID";
    /**
     * Request codes that onRequestPermissionsResult uses to tell location and phone-state results
     * apart; any other code goes to the superclass.
     */
    public static final int PERMISSION_REQUEST_LOCATION = 1005;
    public static final int PERMISSION_REQUEST_READ_PHONE = 1006;

    public TabHost tabHost;
    public CustomViewPager viewPager;

    public View miniPlayerContainer;

    public AdManager adManager;

    public RadioFragment radioFragment;
    public MiniRadioFragment miniRadioFragment;

    public AudioManager audioManager;

    public ChromeCastManager chromeCastManager;
    public BreakingNewsManager breakingNewsManager;

    public ServiceConnection serviceConnection;
    public PlayerServiceApi.Sender playerSender;
    /**
     * Created once per activity; registered again on every onResume and unregistered only in
     * onDestroy.
     */
    public final PlayerServiceCallback.Receiver playerCallbackReceiver = new PlayerServiceCallback.Receiver();
    public final MetadataServiceCallback.Receiver metadataCallbackReceiver = new MetadataServiceCallback.Receiver();

    /**
     * Starts as the default channel from initComponents, then is replaced by the channel picker
     * result or by player broadcasts.
     */
    public Channel currentChannel;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Stays registered until onDestroy so night-mode and ad updates reach the subscriber
        // methods on the main thread.
        EventBus.getDefault().register(this);

        playerSender = new PlayerServiceApi.Sender(this);
        // setupTabs runs before initComponents, so tabHost exists when a deep link picks its tab
        // there; that tab change reaches onTabChanged after adManager and the mini player exist.
        setupTabs();
        initComponents();

        // Runs after initComponents, so a tab switch asked for by the intent finds the ad manager
        // and mini player ready in onTabChanged.
        selectTabFromIntent(getIntent());

        Utils.checkFirstStart(this);
        Utils.recallAlarmClock(this);

        showLocationAlertIfNeeded();

        // Only a fresh launch logs the radio tab, so rebuilding after a configuration change does
        // not count it twice.
        if (savedInstanceState == null) {
            logTabEvent(getString(R.string.tab_radio));
        }

        // With auto start on, playback begins at creation without user input.
        if (mSettingsManager.isAutoStart()) {
            playerSender.start();

        }
        // Breaking-news subscription is likewise tried only on a fresh launch.
        if (savedInstanceState == null)
            BreakingNewsManager.subscribeIfAvailable(this);

        FirebaseRemoteConfigHelper.fetch(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // breakingNewsManager is created in initComponents, which onCreate always runs, so it
        // exists here.
        breakingNewsManager.release();
        playerCallbackReceiver.unRegisterReceiver(this);
        metadataCallbackReceiver.unRegisterReceiver(this);
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Events.NightMode event) {
        // Night mode hides the bottom container and shows the ad layout; day mode does the
        // reverse.
        findViewById(R.id.bottom_container).setVisibility(event.isNightMode() ? View.GONE : View.VISIBLE);
        findViewById(R.id.layout_advertisement).setVisibility(!event.isNightMode() ? View.VISIBLE : View.GONE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Events.AdvertisementUpdate adUpdate) {
        // Ad updates can arrive before initComponents has created the manager, hence the null
        // check.
        if (adManager != null) {
            adManager.onAdUpdate(adUpdate.getAdType());
        }
    }

    @Override
    public void onTabChanged(String tabId) {
        // The tab index is used as the page index, so the adapter's pages must be in the order
        // setupTabs adds the tabs: radio, verkehr, blitzer, alarm clock, home.
        final int position = tabHost.getCurrentTab();
        // Every tab but home shows the banner.
        boolean showBanner = !tabId.equals(getString(R.string.tab_home));
        adManager.showBanner(showBanner);

        // Logging and a banner refresh happen only when the pager is not already on this page, so
        // reselecting the shown page counts nothing.
        if (viewPager.getCurrentItem() != position) {
            logTabEvent(tabId);
            adManager.updateBanner();
        }
        viewPager.setCurrentItem(position);
        // On the radio tab the full player is visible, so the mini player is hidden; every other
        // tab shows it.
        miniPlayerContainer.setVisibility(tabId.equals(getString(R.string.tab_radio)) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageSelected(int position) {
        // Keeps the tab bar in step with the pager when the page changes from the pager side.
        tabHost.setCurrentTab(position);
    }

    public void updateData(String launchMode) {
        // A resume without a stop before it still holds the last binding; it is released once the
        // new one is bound, so onStop has only the latest one left to unbind.
        ServiceConnection previousConnection = serviceConnection;
        serviceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The binder is cast to DataServiceBinder to reach the service and hand it the
                // launch mode as an intent extra.
                DataService dataService = ((DataService.DataServiceBinder) service).getService();
                Intent intent = new Intent();
                intent.putExtra("com.innomos.android.ams.services.dataservice.launch_mode", launchMode);
                dataService.handleCommand(intent);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        // BIND_AUTO_CREATE starts the service if needed; BIND_ADJUST_WITH_ACTIVITY ties the
        // service's priority to this activity's visibility.
        DataService.bindToService(this, serviceConnection, Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY);
        if (previousConnection != null) {
            unbindService(previousConnection);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ads are paused and resumed in step with the activity.
        adManager.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        adManager.resume();
        // Every resume asks the data service for a full update.
        updateData("update_all");
        // Metadata broadcasts go to updateMetadata, which fills both player fragments.
        metadataCallbackReceiver.registerReceiver(this, this::updateMetadata);
        playerCallbackReceiver.registerReceiver(this, new PlayerServiceCallback.Protocol() {
            @Override
            public void currentChannel(Channel channel) {
                // Fragments are only updated when the broadcast channel differs from the one
                // already shown, so repeated status replies cause no redraw.
                if (!currentChannel.equals(channel)) {
                    currentChannel = channel;
                    radioFragment.updateChannel(currentChannel);
                    miniRadioFragment.updateChannel(currentChannel);
                }
            }

            @Override
            public void onStarted() {
                AMSApp.getApp().setPlaying(true);
                togglePlayButtons(true);
            }

            @Override
            public void onStopped() {
                AMSApp.getApp().setPlaying(false);
                togglePlayButtons(false);
            }

            @Override
            public void onStreamFailed() {
                AMSApp.getApp().setPlaying(false);
                // A failed stream puts two error strings into the artist and track fields, so the
                // player shows the message where song info normally appears.
                radioFragment
                        .setMetaData(new Metadata.Builder()
                                .artist(MainActivity.this.getString(R.string.verbindung_fehlgeschlagen_bitte))
                                .track(MainActivity.this.getString(R.string.uberprufen_sie_die_netzwerkverbindung))
                                .build());
                togglePlayButtons(false);
            }
        });
        // Sent after both receivers are registered, so the reply reaches them and the buttons and
        // channel match the player's actual state.
        playerSender.requestStatusBroadcast();
        // Seeds the fragment's volume control with the current and maximum music-stream volume.
        radioFragment.updateVolume(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC),
                audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
    }

    @Override
    public void onVolumeUpdated(double newVolume) {
        // Local playback clamps to the stream maximum; for example, a request of 17.4 with a
        // maximum of 15 becomes 15.
        final int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        if(!chromeCastManager.isChromeCastEffective()){
            newVolume = newVolume > maxVolume ? maxVolume : newVolume;
        }else{
            // While casting, the cast device gets the value minus 0.1, never below 0; the local
            // stream is still set afterwards without clamping.
            chromeCastManager.updateChromeCastVolume(Math.max(newVolume - 0.1, 0));
        }
        // The cast to int drops the fraction, so 7.9 sets level 7.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) newVolume, AudioManager.FLAG_SHOW_UI);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The current tab tag is saved under the key "tab" before the superclass saves the rest of
        // the state.
        outState.putString("tab", tabHost.getCurrentTabTag());
        super.onSaveInstanceState(outState);
    }

    public final void initComponents() {
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // The ad manager is bound to the same advertisement layout that night mode shows and
        // hides.
        adManager = new AdManager(this);
        adManager.initComponents(findViewById(R.id.layout_advertisement));

        breakingNewsManager = new BreakingNewsManager(this, this);

        // The default channel is loaded before the cast manager is built, because the manager
        // takes it as its starting channel.
        currentChannel = Channel.loadDefaultChannel(this);
        chromeCastManager = new ChromeCastManager(this, currentChannel, new ChromeCastManager.ChromeCastManagerCallbacks() {
            @Override
            public void onReadyToCast() {
                // The cast button in the radio fragment is shown only while a cast target is
                // ready.
                radioFragment.showMediaButton(true);
            }

            @Override
            public void onNotReadyToCast() {
                radioFragment.showMediaButton(false);
            }

            @Override
            public void onVolumeChanged(double v) {
                final double maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                // The cast volume is a fraction of the maximum; for example, v = 0.5 with a
                // maximum of 15 gives 7.5, and intValue makes it 7.
                Double newVolume = v * maxVolume;
                radioFragment.updateVolume(newVolume.intValue());
                audioManager
                        .setStreamVolume(AudioManager.STREAM_MUSIC, newVolume.intValue(), AudioManager.FLAG_SHOW_UI);
            }

            @Override
            public void onStateChanged(ChromeCastManager.RemotePlayerState state) {
                switch (state) {
                    // When casting stops, local playback restarts only if the user still has the
                    // play button on.
                    case STOP_STREAMING:
                        if (radioFragment.isPlayButtonChecked()) {
                            playerSender.restart();
                        }
                        break;
                    case PLAY:
                        radioFragment.togglePlayButton(true);
                        break;
                    case PAUSE:
                        radioFragment.togglePlayButton(false);
                        break;
                    // When casting starts, local playback is stopped so the stream does not play
                    // in two places.
                    case START_STEAMING:
                        if (AMSApp.getApp().isPlaying()) {
                            playerSender.stop();
                        }
                        break;
                }

            }
        });

        miniPlayerContainer = findViewById(R.id.mini_player_container);

        // A deep link's host picks the tab: "blitzer" or "verkehr", case ignored; any other host
        // leaves the tab unchanged.
        Uri data = getIntent().getData();
        if (data != null) {
            String path = data.getHost();

            if (path.equalsIgnoreCase("blitzer")) {
                //Blitzer
                tabHost.setCurrentTabByTag(getString(R.string.tab_blitzer));
            } else if (path.equalsIgnoreCase("verkehr")) {
                //Verkehr
                tabHost.setCurrentTabByTag(getString(R.string.tab_verkehr));
            }
        }


        // After a recreation the fragment manager already holds the mini player under this tag, so
        // it is reused instead of a second one being added.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(RadioFragment.TAG);
        if (fragment == null) {
            miniRadioFragment = new MiniRadioFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.mini_player_container, miniRadioFragment, RadioFragment.TAG).commit();
        } else {
            miniRadioFragment = (MiniRadioFragment) fragment;
        }
    }

    private void updateMetadata(Metadata metadata) {
        // Both player views show the same metadata.
        radioFragment.setMetaData(metadata);
        miniRadioFragment.setMetaData(metadata);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Ads and the cast manager start on every onStart; ads stop again in onStop.
        adManager.start();

        chromeCastManager.start();

        // Location tracking resumes only when the user setting has it enabled.
        if (mSettingsManager.isLocationEnable()) {
            startOrStopLocationTracking(true);
        }
    }

    @Override
    public void onStop() {
        adManager.stop();
        super.onStop();

        // serviceConnection is null until the first onResume, and again once it is unbound here.
        // unbindService throws if the connection is not currently bound, hence the catch.
        if (serviceConnection != null) {
            try {
                unbindService(serviceConnection);
            } catch (Exception e) {
                e.printStackTrace();
            }
            serviceConnection = null;
        }
    }

    public final void logTabEvent(String name) {
        // Maps each tab tag to the event name passed to logIVWEvent; the home tab and unknown tags
        // log nothing.
        if (name.equals(getString(R.string.tab_radio))) {
            AMSApp.getApp().logIVWEvent("Radio");
        } else if (name.equals(getString(R.string.tab_verkehr))) {
            AMSApp.getApp().logIVWEvent("Verkehr");
        } else if (name.equals(getString(R.string.tab_blitzer))) {
            AMSApp.getApp().logIVWEvent("Blitzer");
        } else if (name.equals(getString(R.string.tab_alarmclock))) {
            AMSApp.getApp().logIVWEvent("Wecker");
        }
    }

    public final void selectTabFromIntent(Intent intent) {
        String selectTabFirst = intent.getStringExtra(PARAM_SELECT_TAB_BY_TAG);
        // A null or empty extra leaves the current tab as it is.
        if (selectTabFirst != null && selectTabFirst.length() > 0) {
            tabHost.setCurrentTabByTag(selectTabFirst);
        }
    }

    public final void setupTabs() {
        // setup must run before tabs are added to a TabHost found by id.
        tabHost = findViewById(android.R.id.tabhost);
        tabHost.setup();

        // The order of these calls fixes the tab indices: radio is 0, which onPlayLinkOpen relies
        // on, and home is 4.
        addTab(this, tabHost, tabHost.newTabSpec(getString(R.string.tab_radio)).setIndicator(createTabIndicator(R.drawable.tabbar_radio_selector, R.string.tab_radio)));
        addTab(this, tabHost, tabHost.newTabSpec(getString(R.string.tab_verkehr)).setIndicator(createTabIndicator(R.drawable.tabbar_verkehr_selector, R.string.tab_verkehr)));
        addTab(this, tabHost, tabHost.newTabSpec(getString(R.string.tab_blitzer)).setIndicator(createTabIndicator(R.drawable.tabbar_blitzer_selector, R.string.tab_blitzer)));
        addTab(this, tabHost, tabHost.newTabSpec(getString(R.string.tab_alarmclock)).setIndicator(createTabIndicator(R.drawable.tabbar_alarmclock_selector, R.string.tab_alarmclock)));
        addTab(this, tabHost, tabHost.newTabSpec(getString(R.string.tab_home)).setIndicator(createTabIndicator(R.drawable.tabbar_website_selector, R.string.tab_home)));
        // The listener is set after all tabs exist, so adding them does not run onTabChanged
        // before the ad manager exists.
        tabHost.setOnTabChangedListener(this);

        viewPager = findViewById(R.id.viewpager);
        viewPager.addOnPageChangeListener(this);

        PagerAdapter pagerAdapter = new PagerAdapter(getSupportFragmentManager());
        // The radio fragment comes from the adapter before the adapter is attached, so the field
        // is set before onResume uses it.
        radioFragment = pagerAdapter.getRadioFragment(viewPager);
        // Swiping is off, so pages change only through the tabs or code.
        viewPager.setPagingEnabled(false);
        // A limit of 5 with five pages keeps every page alive, so switching tabs never recreates a
        // fragment.
        viewPager.setOffscreenPageLimit(5);
        viewPager.setAdapter(pagerAdapter);
    }

    public static void addTab(MainActivity activity, TabHost host, TabHost.TabSpec spec) {
        // Tab content is a placeholder from TabViewFactory; the visible content lives in the
        // ViewPager.
        spec.setContent(activity.new TabViewFactory(activity));
        host.addTab(spec);
    }

    public class TabViewFactory implements TabHost.TabContentFactory {

        private final Context context;

        public TabViewFactory(Context context) {
            this.context = context;
        }

        @Override
        public View createTabContent(String tag) {
            // Each tab's content view is an empty view with zero minimum size, so it takes up no
            // space.
            View view = new View(context);
            view.setMinimumWidth(0);
            view.setMinimumHeight(0);
            return view;
        }
    }

    public final View createTabIndicator(int icon, int text) {
        // Inflates one tab button and fills in its icon and title from the given resource ids.
        View view = View.inflate(this, R.layout.tab_item, null);
        ((ImageView) view.findViewById(R.id.tab_icon)).setImageDrawable(ContextCompat.getDrawable(this, icon));
        ((TextView) view.findViewById(R.id.tab_title)).setText(text);
        return view;
    }

    /**
     * Handles the email and preferences views; clicks on any other view id do nothing.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.email:
                Utils.sendEmail(this);
                break;
            case R.id.preferences:
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
                break;
        }
    }

    public Channel getCurrentChannel() {
        return currentChannel;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1001 is the request code onChannelSelected uses for the channel picker; a cancelled
        // result leaves the channel as it was.
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            currentChannel = (Channel) data.getExtras().getSerializable("selected_channel");
            boolean isTriggerNews = data.getBooleanExtra("trigger_news", false);
            // The picked channel is sent to the player first, then shown in both fragments.
            playerSender.startNewChannel(currentChannel, isTriggerNews);
            radioFragment.updateChannel(currentChannel);
            miniRadioFragment.updateChannel(currentChannel);
        }
    }

    @Override
    public void onChannelSelected() {
        Intent intent = new Intent(this, ChannelsActivity.class);
        intent.putExtra(Channel.class.getName(), currentChannel);
        startActivityForResult(intent, 1001);
        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
    }

    @Override
    public void onPlayLinkOpen() {
        // Tab 0 is radio, so a play link brings the player into view and starts it only if it is
        // not already playing.
        tabHost.setCurrentTab(0);
        if (!AMSApp.getApp().isPlaying()) {
            playerSender.start();
        }
    }

    public final void showLocationAlertIfNeeded() {
        SharedPreferences preferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        // The background-location notice is shown once per install; the flag lives in the
        // package-named preferences.
        boolean isLocationAlertShown = preferences.getBoolean("BG_LOCATION_ALERT_SHOWN", false);
        if (!isLocationAlertShown) {
            new AlertDialog.Builder(MainActivity.this)
                    .setMessage(R.string.app_will_get_location_in_bg_warning)
                    .setPositiveButton(R.string.ok, (dialog, which) -> onLocationAlertConfirmed(preferences, dialog, which))
                    .setOnCancelListener(dialog -> onLocationAlertCancelled(preferences, dialog))
                    .show();
        } else {
            requestLocationPermissionIfNeeded();
        }
    }

    private void onLocationAlertCancelled(SharedPreferences preferences, DialogInterface dialog) {
        // The flag is saved before the permission request, so the notice does not show again
        // whatever the user answers.
        preferences.edit().putBoolean("BG_LOCATION_ALERT_SHOWN", true).apply();
        requestLocationPermissionIfNeeded();
    }

    private void onLocationAlertConfirmed(SharedPreferences preferences, DialogInterface dialog, int which) {
        preferences.edit().putBoolean("BG_LOCATION_ALERT_SHOWN", true).apply();
        requestLocationPermissionIfNeeded();
    }

    public void requestLocationPermissionIfNeeded() {
        // With no stored location setting yet, location defaults to on and tracking starts
        // straight away.
        if (!mSettingsManager.isLocationKeyExisting()) {
            mSettingsManager.setLocationState(true);
            startOrStopLocationTracking(true);
        }
        // The permission is requested only while location is enabled and not yet granted.
        if (mSettingsManager.isLocationEnable() && !isLocationPermissionsGranted()) {
            requestLocationPermissions(PERMISSION_REQUEST_LOCATION);
        }
    }

    public void requestPhonePermissionIfNeeded() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_PHONE_STATE},
                    PERMISSION_REQUEST_READ_PHONE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_READ_PHONE) {
            // After a denial, the rationale dialog appears only when the system allows the request
            // to be asked again.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.READ_PHONE_STATE)) {
                    new AlertDialog.Builder(MainActivity.this)
                            .setMessage(R.string.phone_permission)
                            .setCancelable(false)
                            .setPositiveButton(R.string.grant_access, (dialog, which) -> onPhonePermissionConfirmed(dialog, which))
                            .setNegativeButton(R.string.cancel, (dialog, which) -> {
                            })
                            .show();
                }
            }
        } else if (requestCode == PERMISSION_REQUEST_LOCATION) {
            // Only the first result is checked; a grant turns location on and tells the user.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                turnOnLocation(true);
                Toast.makeText(MainActivity.this, R.string.location_permission, Toast.LENGTH_LONG).show();
            } else {
                // A denial or an empty result turns location off, but warns only if the setting
                // was on.
                if (mSettingsManager.isLocationEnable()) {
                    turnOnLocation(false);
                    Toast.makeText(MainActivity.this, R.string.traffic_turned_off_warning, Toast.LENGTH_LONG).show();
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void onPhonePermissionConfirmed(DialogInterface dialogInterface, int which) {
        requestPhonePermissionIfNeeded();
    }

    public final void togglePlayButtons(boolean isPlaying) {
        // Play state is mirrored in both the full and the mini player.
        radioFragment.togglePlayButton(isPlaying);
        miniRadioFragment.togglePlayButton(isPlaying);
    }

    @Override
    public void onViewLoaded() {
        // Runs once the radio fragment's view exists, so the cast route selector has a button to
        // attach to.
        radioFragment.setMediaRouteSelector(chromeCastManager.getMediaRouteSelector());
    }

    @Override
    public void showBreakingNews(String title, String description) {
        radioFragment.showBreakingNews(title, description);
    }

    @Override
    public void onBreakingNewsCloseClick() {
        radioFragment.hideBreakingNews();
    }

    @Override
    public void onBreakingNewsShareClick(String shareURL) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareURL);
        shareIntent.setType("text/plain");
        startActivity(shareIntent);
    }

    @Override
    public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
        // For volume keys, the fragment's control is set to the stream volume read now, and false
        // is returned without calling the superclass.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                int currentStreamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                radioFragment.updateVolume(currentStreamVolume);
                return false;
            default:
                return super.dispatchKeyEvent(event);
        }
    }

    public boolean isRadarTabSelected() {
        // True when the current tab tag equals the tab_blitzer string.
        return MainActivity.this.tabHost.getCurrentTabTag().equals(MainActivity.this.getString(R.string.tab_blitzer));
    }
}
