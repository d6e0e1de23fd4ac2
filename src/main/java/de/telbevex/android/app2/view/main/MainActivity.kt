/*
 * Hosts the app's main screen: a Compose UI of tabs with a player and tab bar at the bottom, plus
 * a bottom sheet that shows details for a selected traffic spot. It gets its five view models
 * through viewModels() and routes user actions, intents and lifecycle callbacks into them.
 * onCreate holds the splash screen until the Home tab reports in or a two-second timer runs out.
 * On a fresh start it then applies the launch intent's deep links and tab extra, and begins a
 * permission chain that onRequestPermissionsResult continues by request code. Later intents reach
 * onNewIntent and go through the same handlers.
 */
package de.telbevex.android.app2.view.main

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.widget.TextView
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material.BottomSheetScaffold
import androidx.compose.material.BottomSheetState
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.rememberBottomSheetScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.max
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import de.telbevex.android.app.alarmclock.Alarm
import de.telbevex.android.app2.R
import de.telbevex.android.app2.view.alarm.AlarmScreenWithState
import de.telbevex.android.app2.view.common.BaseActivity
import de.telbevex.android.app2.view.studio_message.SendDalnoZaActivity
import app.alarm.AlarmViewModel
import app.lifecycle.AppRateDelegate
import app.lifecycle.AppUpdateDelegate
import app.lifecycle.SharePathMatcher
import hints.HelpHintStore
import app.home.HomeScreen
import kotlinx.collections.immutable.toImmutableList
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import navigation.MainTab
import app.view.main.PlayerAndNavBar as MainTabBar
import navigation.MainViewModel
import app.view.main.MiniPlayerHeight as TabBarHeight
import player.MiniPlayerHeight
import player.RadioChannelsViewModel
import radios.RadioScreen
import startup.StartupTracker
import theme.AppTheme
import theme.BottomSheetBackground
import traffic.TrafficDisplayMode
import app.traffic.TrafficItemInfoPanel
import traffic.TrafficScreen
import app.traffic.TrafficSpot
import app.traffic.TrafficViewModel
import util.UrlOpener
import app.consent.Logger
import app.consent.UsercentricsHelper
import website.WebsiteScreen
import website.WebsiteViewModel

/**
 * Declared open, so subclasses can extend it and override requestPhoneStatePermission.
 */
open class MainActivity : BaseActivity() {
    /**
     * The viewModels() delegates keep these instances across configuration changes, so their state
     * survives rotation while the activity is rebuilt.
     */
    private val mainViewModel: MainViewModel by viewModels()
    private val playerViewModel: RadioChannelsViewModel by viewModels()
    private val trafficViewModel: TrafficViewModel by viewModels()
    private val alarmViewModel: AlarmViewModel by viewModels()
    private val websiteViewModel: WebsiteViewModel by viewModels()
    /**
     * Read by the splash screen's keep-on-screen condition. It is set to true either by the timer
     * below or by Home's callback, and no shown code sets it back to false.
     */
    private var splashTimedOut = false
    private lateinit var audioManager: AudioManager
    /**
     * Created in onCreate right after super.onCreate. onActivityResult, onRestart and onDestroy
     * use it, so they rely on onCreate having run first.
     */
    private lateinit var appUpdateDelegate: AppUpdateDelegate

    /**
     * Runs in lifecycleScope, so it is cancelled if the activity is destroyed within the two
     * seconds. Otherwise it ends the splash even when Home never calls back.
     */
    private suspend fun automaticallyHideSplashScreenInCaseHomeFailToLoad() {
        delay(2000) // 2 seconds
        splashTimedOut = true
    }

    /**
     * Turns a deep-link path into a channel. A missing path is matched as an empty string, and a
     * null match leaves the player untouched. The channel is selected before the player is
     * expanded.
     */
    private fun handleSharePath(intent: Intent?) {
        intent?.data?.let { uri ->
            val path = uri.path ?: ""
            val channel = SharePathMatcher.extractSharePath(path)
            if (channel != null) {
                playerViewModel.selectChannel(channel)
                mainViewModel.expandPlayer(true)
            }
        }
    }

    /**
     * Acts only when the host equals the main_url string exactly and the path is exactly
     * "/play/livestream". Every other link to the site is ignored here.
     */
    private fun handleWebsiteIntent(intent: Intent?) {
        intent?.data?.let { uri ->
            val host = uri.host
            if (host == getString(R.string.main_url) && uri.path == "/play/livestream") {
                playerViewModel.openLivestream()
                mainViewModel.expandPlayer(true)
            }
        }
    }

    private fun showUpdateReadyDialog() {
        // A dialog needs a visible, live window. If the activity is finishing or not yet started,
        // the call returns without showing anything.
        if (isFinishing || !lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            return
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.app_name)
            .setMessage(R.string.no_more_data)
            .setPositiveButton(R.string.restart_now) { _, _ ->
                appUpdateDelegate.completeUpdate()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Switches to the Website tab first, then hands over the full URI string to load.
     */
    private fun openWebsite(uri: Uri) {
        mainViewModel.selectTab(MainTab.Website)
        websiteViewModel.showUrl(uri.toString())
    }

    private fun switchToPlayerAndLivestream() {
        mainViewModel.expandPlayer(true)
        playerViewModel.openLivestream()
    }

    private fun switchToPlayerAndAutoPlay() {
        mainViewModel.expandPlayer(true)
        playerViewModel.setAutoPlay(true)
    }

    /**
     * Starts playback only when nothing is playing, so a stream that is already running is not
     * restarted.
     */
    private fun openPlayerIfIdle() {
        mainViewModel.expandPlayer(true)
        if (playerViewModel.playbackState.isPlaying.not()) {
            playerViewModel.play()
        }
    }

    private fun openPlayerWithSound() {
        mainViewModel.expandPlayer(true)
        playerViewModel.setSound(true)
    }

    @SuppressLint("RestrictedApi")
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Volume key events, both down and up, go to the player view model first. Consumed carries
        // the Boolean to return. NotConsumed falls through to the default handling.
        if (event.keyCode == KeyEvent.KEYCODE_VOLUME_UP || event.keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            when (val handleVolumeKey = playerViewModel.handleVolumeKey(event)) {
                is RadioChannelsViewModel.KeyResult.Consumed -> return handleVolumeKey.value
                RadioChannelsViewModel.KeyResult.NotConsumed -> {}
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * The first block runs once: the informed flag is stored before checkPermissions is called, so
     * it is not repeated on later launches. The second block asks through request code 1005
     * whenever an update is flagged and the permission is still missing. Its result is handled in
     * the 1005 branch.
     */
    private fun ensureNotificationAndPhoneState() {
        if (appPreferences().isInformed().not()) {
            appPreferences().markInformed(true)
            checkPermissions(true)
        }
        if (appPreferences().hasUpdate() && !BaseActivity.isPermissionGranted(this)) requestPermission(1005)
    }

    private fun requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 on. Below that, or when it
        // is already granted, the chain goes straight on. A request instead continues through the
        // 1007 result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    1007
                )
            } else ensureNotificationAndPhoneState()
        } else ensureNotificationAndPhoneState()
    }

    /**
     * Requests only when the permission is missing, using request code 1006. The Alarm tab's
     * callback calls it, and so does the 1006 rationale dialog.
     */
    open fun requestPhoneStatePermission() {
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.READ_PHONE_STATE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_PHONE_STATE), 1006)
        }
    }

    private fun showRateDialog() {
        AlertDialog.Builder(this).setTitle(R.string.rate_title)
            .setMessage(R.string.rate_text).setPositiveButton(R.string.rate_button_text, null).show()
    }

    /**
     * Both the "hide" button and a tap on the text container store the choice so help is not shown
     * again. The OK button stores nothing. The layout must contain helpTextcontainer, or the !!
     * throws.
     */
    private fun showHelpDialog() {
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_help, null)
        val dialog = AlertDialog.Builder(this).setView(view).setNegativeButton(R.string.hide_dialog) { _, _ ->
            HelpHintStore.setShowHelp(this, false)
        }.setNeutralButton(R.string.ok, null).show()

        view.findViewById<TextView>(R.id.helpTextcontainer)!!.setOnClickListener {
            HelpHintStore.setShowHelp(this, false)
            UrlOpener.open(this, getString(R.string.help_screen_url))
            dialog.dismiss()
        }
    }

    /**
     * The delegate reports whether the request code was its own. Only results it did not handle
     * reach the superclass.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (appUpdateDelegate.handleActivityResult(requestCode, resultCode).not()) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash is installed before super.onCreate, as the AndroidX splash API requires. The
        // condition is polled, so the splash stays as long as the flag is false.
        installSplashScreen().setKeepOnScreenCondition { !splashTimedOut }
        lifecycleScope.launch {
            automaticallyHideSplashScreenInCaseHomeFailToLoad()
        }
        super.onCreate(savedInstanceState)
        appUpdateDelegate = AppUpdateDelegate(this) {
            showUpdateReadyDialog()
        }
        // setup Audio
        audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        // Intents are handled only on a fresh creation. After recreation the activity holds the
        // same intent, and handling it again would reapply the deep links.
        if (savedInstanceState == null) {
            handleDataIntent(intent)
            handleTabIntent(intent)
            handleWebsiteIntent(intent)
            handleSharePath(intent)
            appUpdateDelegate.checkUpdateAvailability()
        }
        // Must run before composition, because MainScreenContent reads shouldShowHelp when it
        // first composes.
        HelpHintStore.initialize(this)
        // Unlike the guarded steps around it, this runs on every onCreate, including after
        // recreation.
        requestNotificationPermission()
        if (savedInstanceState == null) StartupTracker.trackStart(this)
        // initialise data
        if (savedInstanceState == null) playerViewModel.loadChannels()
        // The observer is bound to this activity's lifecycle. onEventHandled is called after every
        // event, whatever its kind, not only after the one that shows a dialog.
        playerViewModel.events().observe(this) {
            when (it) {
                RadioChannelsViewModel.Event.AUTO_CHANGE_QUALITY_DISABLED -> showRateDialog()
                else -> {}
            }
            playerViewModel.onEventHandled()
        }
        // Volume keys that the player does not consume then change the music stream rather than
        // the ringer.
        volumeControlStream = AudioManager.STREAM_MUSIC
        UsercentricsHelper.showFirstLayerIfNeeded(this)
        // A recreated activity (e.g. after a rotation) is no new launch.
        if (savedInstanceState == null) AppRateDelegate(this).countLaunch()

        setContent {
            AppTheme {
                MainScreenWithTabs(mainViewModel, playerViewModel, trafficViewModel)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs after super.onDestroy and relies on onCreate having created the delegate.
        appUpdateDelegate.unregisterInstallListener()
    }

    /**
     * Reached for intents delivered to an existing instance, for example through start() with
     * SINGLE_TOP. Unlike onCreate, it does not check for updates.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleWebsiteIntent(intent)
        handleSharePath(intent)
        handleDataIntent(intent)
        handleTabIntent(intent)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray,
    ) {
        when (requestCode) {
            1005 -> {
                // An empty result array, meaning the request was cancelled, falls through to the
                // else-if. With no update flagged, a denial changes nothing and shows no toast.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setNotificationsEnabled(true)
                    Toast.makeText(this, R.string.notification_promise, Toast.LENGTH_LONG).show()
                } else if (appPreferences().hasUpdate()) {
                    setNotificationsEnabled(false)
                    Toast.makeText(this, R.string.no_notification_but_please_update, Toast.LENGTH_LONG).show()
                }
            }

            1006 -> {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.isEmpty().not() && grantResults[0] == PackageManager.PERMISSION_DENIED && ActivityCompat.shouldShowRequestPermissionRationale(
                        this, Manifest.permission.READ_PHONE_STATE
                    )
                ) {
                    AlertDialog.Builder(this)
                        .setMessage(R.string.read_phone_state_rationale)
                        .setCancelable(false)
                        .setPositiveButton(R.string.permission_open_app_settings) { _, _ -> this.requestPhoneStatePermission() }
                        .setNegativeButton(R.string.permission_dialog_negative) { _, _ -> }
                        .show()
                }
            }

            1007 -> {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.isEmpty().not() && grantResults[0] == PackageManager.PERMISSION_DENIED && ActivityCompat.shouldShowRequestPermissionRationale(
                        this, Manifest.permission.POST_NOTIFICATIONS
                    )
                ) {
                    AlertDialog.Builder(this)
                        .setMessage(R.string.permission_rationale_notifications)
                        .setCancelable(false)
                        .setPositiveButton(R.string.permission_open_app_settings) { _, _ -> this.requestNotificationPermission() }
                        .setNegativeButton(R.string.permission_dialog_negative) { _, _ -> this.ensureNotificationAndPhoneState() }.show()
                } else ensureNotificationAndPhoneState()
            }

            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Called only when returning from the stopped state, not on the first start.
     */
    override fun onRestart() {
        super.onRestart()
        appUpdateDelegate.checkDownloaded()
        trafficViewModel.refreshLocationIfOnMap()
    }

    /**
     * Runs on every return to the foreground, so alarms, traffic data and player state are
     * refreshed each time.
     */
    override fun onResume() {
        super.onResume()
        trafficViewModel.onRefreshTick()
        trafficViewModel.refreshLocationPermission()
        alarmViewModel.reloadAlarms()
        playerViewModel.resume()
        mainViewModel.onResumed()
    }

    override fun onStart() {
        super.onStart()
        mainViewModel.onStarted()
    }

    override fun onStop() {
        super.onStop()
        mainViewModel.onStopped()
    }

    @OptIn(ExperimentalMaterialApi::class)
    @Composable
    private fun MainScreenContent(
        bottomSheetState: BottomSheetState,
        sheetHeight: Dp,
        mainViewModel: MainViewModel,
        playerViewModel: RadioChannelsViewModel,
        trafficViewModel: TrafficViewModel,
    ) {
        // Every MainTab value becomes a tab, in declaration order.
        val tabs = MainTab.values().toList().toImmutableList()
        Box(modifier = Modifier.fillMaxSize()) {
            BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
                // Back is intercepted only away from Home, where it returns to Home. On Home the
                // system's default back handling applies.
                BackHandler(mainViewModel.selectedTab != MainTab.Home) {
                    mainViewModel.selectTab(MainTab.Home)
                }
                TabContent(
                    Modifier.fillMaxSize(),
                    mainViewModel.selectedTab,
                    mainViewModel,
                    playerViewModel,
                    trafficViewModel,
                    bottomSheetState,
                    sheetHeight,
                )
                // remember keeps the flag for the life of this composition, so the dialog appears
                // at most once per session. Pressing only OK stores nothing, so help is shown
                // again on the next launch.
                var showHelp by remember { mutableStateOf(HelpHintStore.shouldShowHelp(this@MainActivity)) }
                // maxHeight comes from BoxWithConstraints. The expansion callback passes the bar's
                // drag progress on to the player view model.
                MainTabBar(
                    Modifier.align(Alignment.BottomCenter),
                    maxHeight,
                    mainViewModel,
                    playerViewModel,
                    { playerViewModel.setExpansionProgress(it) },
                    mainViewModel.selectedTab,
                    tabs,
                    { selectedTab ->
                        if (mainViewModel.selectedTab != selectedTab) {
                            mainViewModel.selectTab(selectedTab)
                            // the help dialog is shown once, on the first tab change
                            if (showHelp) {
                                showHelp = false
                                showHelpDialog()
                            }
                        }
                    },
                )
            }
        }
    }

    @OptIn(ExperimentalMaterialApi::class)
    @Composable
    private fun MainScreenWithTabs(
        mainViewModel: MainViewModel,
        playerViewModel: RadioChannelsViewModel,
        trafficViewModel: TrafficViewModel,
    ) {
        val scaffoldState = rememberBottomSheetScaffoldState()
        val bottomSheetState = scaffoldState.bottomSheetState
        // A local copy of the spot keeps the panel's content on screen while the collapse
        // animation runs. It is cleared only after collapse() returns.
        var selectedSpot by remember { mutableStateOf<TrafficSpot?>(null) }
        // deselect the spot once the sheet has been collapsed
        LaunchedEffect(bottomSheetState) {
            // If the user drags the sheet closed, the view model's selection is cleared. That sets
            // currentSpot to null and runs the effect below.
            snapshotFlow { bottomSheetState.isCollapsed }.collect { collapsed ->
                if (collapsed && selectedSpot != null) {
                    trafficViewModel.setSelectedItem(null)
                }
            }
        }
        val currentSpot = trafficViewModel.selectedSpot
        // Keyed on the spot, so each new selection restarts the effect. expand() and collapse()
        // suspend until their animation ends.
        LaunchedEffect(currentSpot) {
            if (currentSpot != null) {
                selectedSpot = currentSpot
                if (!bottomSheetState.isExpanded) {
                    bottomSheetState.expand()
                }
            } else {
                if (bottomSheetState.isExpanded) {
                    bottomSheetState.collapse()
                }
                selectedSpot = null
            }
        }
        // A third of the screen height, but never below 280dp. For example, a 720dp screen gives
        // 240dp, so 280dp is used, while a 960dp screen gives 320dp.
        val sheetHeight = max(LocalConfiguration.current.screenHeightDp.dp / 3, 280.dp)
        BottomSheetScaffold(
            sheetContent = {
                Box(Modifier.height(1.dp).fillMaxWidth().background(Color.LightGray))
                if (selectedSpot != null) {
                    TrafficItemInfoPanel(
                        selectedSpot!!,
                        sheetHeight,
                        trafficViewModel.displayMode == TrafficDisplayMode.Map,
                        trafficViewModel.options.isEnabled,
                        { trafficViewModel.onPanelPrimaryAction() },
                        { trafficViewModel.onPanelSecondaryAction() },
                        { trafficViewModel.setSelectedItem(null) },
                    )
                } else {
                    // Without a spot, an empty box keeps the sheet at its usual size. It is
                    // square, with sheetHeight on both axes.
                    Box(Modifier.size(sheetHeight)) {}
                }
            },
            modifier = Modifier.windowInsetsPadding(WindowInsets.safeDrawing),
            scaffoldState = scaffoldState,
            sheetElevation = 10.dp,
            sheetBackgroundColor = BottomSheetBackground,
            sheetPeekHeight = 0.dp,
        ) {
            MainScreenContent(bottomSheetState, sheetHeight, mainViewModel, playerViewModel, trafficViewModel)
        }
    }

    @OptIn(ExperimentalMaterialApi::class)
    @Composable
    fun TabContent(
        modifier: Modifier = Modifier,
        currentTab: MainTab,
        mainViewModel: MainViewModel,
        playerViewModel: RadioChannelsViewModel,
        trafficViewModel: TrafficViewModel,
        bottomSheetState: BottomSheetState,
        sheetHeight: Dp,
    ) {
        // read so that the tabs recompose on player state changes
        playerViewModel.uiState.collectAsStateWithLifecycle().value
        // While the sheet is expanded, the Traffic tab gets the sheet's height as padding so the
        // sheet does not cover its content.
        val sheetPadding = if (bottomSheetState.isExpanded) sheetHeight else 0.dp
        Crossfade(targetState = currentTab, modifier = modifier, label = "switch tab transition") { curTab ->
            when (curTab) {
                MainTab.Home -> HomeScreen(
                    mainViewModel.userName,
                    mainViewModel.isOnline,
                    { splashTimedOut = true },
                    { switchToPlayerAndLivestream() },
                    { switchToPlayerAndAutoPlay() },
                    { openPlayerWithSound() },
                    { startActivity(Intent(this@MainActivity, SendDalnoZaActivity::class.java)) },
                    { uri -> openWebsite(uri) },
                )

                MainTab.Traffic -> TrafficScreen(
                    MiniPlayerHeight + TabBarHeight,
                    sheetPadding,
                    bottomSheetState,
                    trafficViewModel,
                )

                MainTab.Radio -> RadioScreen(
                    MiniPlayerHeight + TabBarHeight,
                    playerViewModel.channelsState.value,
                    playerViewModel.trackMetaList,
                    { channel -> playerViewModel.onChannelClicked(channel) },
                    { playerViewModel.setAutoPlay(it) },
                    { playerViewModel.setSound(it) },
                )

                MainTab.Alarm -> AlarmScreenWithState(alarmViewModel) { requestPhoneStatePermission() }

                MainTab.Website -> WebsiteScreen(
                    MiniPlayerHeight,
                    mainViewModel.isOnline,
                    websiteViewModel.currentUrl,
                    { openPlayerIfIdle() },
                )

                else -> {}
            }
        }
    }

    private fun handleDataIntent(intent: Intent?) {
        val data = intent?.data
        when {
            data == null -> {}
            // Hosts are matched case-insensitively. For these two hosts the only effect is an
            // exception logged through Logger, with no navigation.
            data.host?.equals("blitzer", ignoreCase = true) == true -> Logger.logException(
                IllegalStateException("Open 'blitzer' should be implemented. It is indeed used somewhere")
            )

            data.host?.equals("verkehr", ignoreCase = true) == true -> Logger.logException(
                IllegalStateException("Open 'verkehr' should be implemented. It is indeed used somewhere")
            )
        }
    }

    private fun handleTabIntent(intent: Intent?) {
        // Null means the extra is absent and nothing happens. Unknown values are reported through
        // Logger.
        val tabTag = intent?.getStringExtra("select_tab_by_tag")
        when (tabTag) {
            "open_alarms" -> mainViewModel.selectTab(MainTab.Alarm)
            "open_player" -> mainViewModel.expandPlayer(true)
            null -> { /* nothing to do */
            }

            else -> Logger.logException(IllegalStateException("Unknown screen to open: $tabTag"))
        }
        // Removing the extra stops a later pass over the same intent from switching tabs again.
        intent?.removeExtra("select_tab_by_tag")
    }

    companion object {
        private val TAG: String = MainActivity::class.java.simpleName

        /**
         * A null tag takes handleTabIntent's no-op branch. NEW_TASK lets a context that is not an
         * activity start this activity. With SINGLE_TOP and REORDER_TO_FRONT, an existing instance
         * is brought forward and receives the intent in onNewIntent rather than being recreated.
         */
        fun start(context: Context, alarm: Alarm, tag: String?) {
            val intent = Intent(context, MainActivity::class.java)
            intent.putExtra("PARAM_ALERT_ID", alarm.id)
            intent.putExtra("select_tab_by_tag", tag)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            context.startActivity(intent)
        }
    }
}
