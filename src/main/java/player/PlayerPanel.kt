/*
 * Draws the radio player panel in Jetpack Compose, either as a slim collapsed strip or as the full
 * expanded player. PlayerPanel drives the switch from a Boolean transition: it animates the
 * panel's height, opacity and top corner radius, fades the palette colors, and crossfades between
 * PanelMinimized and PlayerPanelView. All data arrives as parameters and every user action leaves
 * through a callback, so nothing here holds player state beyond remembered animations and
 * interaction sources. The expanded view stacks a header, the channel line, the cover, the song
 * line, the play button, the volume slider and a quality and connection row, spread out by
 * weighted spacers.
 */
package player

import app.tracking.ScreenTracker
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.widget.TextView
import androidx.activity.compose.BackHandler
import androidx.compose.animation.Crossfade
import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.Transition
import androidx.compose.animation.core.animateDp
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.graphics.ExperimentalAnimationGraphicsApi
import androidx.compose.animation.graphics.res.animatedVectorResource
import androidx.compose.animation.graphics.res.rememberAnimatedVectorPainter
import androidx.compose.animation.graphics.vector.AnimatedImageVector
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.ContentAlpha
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Slider
import androidx.compose.material.SliderDefaults
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.max
import androidx.compose.ui.unit.min
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import coil.compose.AsyncImage
import coil.request.ImageRequest
import app.player.PlayerColors
import connection.DeviceConnection.ConnectionState as DeviceConnectionState
import de.telbevex.android.app2.R
import de.telbevex.android.app2.view.studio_message.SendDalnoZaActivity
import app.metadata.TrackMetadata
import quality.StreamQuality
import station.Station
import theme.IconColor
import theme.IconConnectedColor
import theme.IconHighlightColor
import utils.UriUtils
import kotlin.math.roundToInt

/**
 * Without the rename, the property's getter would have the JVM signature getCollapsedHeight(), the
 * same as the top-level function declared further down in this file, and the two would clash.
 */
@get:JvmName("collapsedHeight") // beside getCollapsedHeight()
val collapsedHeight = 53.dp

/**
 * Fixed sample metadata with long artist and track text and both cover sizes filled; it is private
 * to this file.
 */
private val previewMetadataLong =
    TrackMetadata(
        artist = "Black Eyed Peas feat. Ariana Grande and Melanie Martinez",
        track = "Why do you love me not so much to hurt you?",
        cover = "https://is2-ssl.mzstatic.com/image/thumb/Music124/v4/3a/1f/e7/3a1fe727-f68f-7e4d-5590-eb3d14556f2c/source/100x100bb.jpg",
        coverLarge = "https://is2-ssl.mzstatic.com/image/thumb/Music124/v4/3a/1f/e7/3a1fe727-f68f-7e4d-5590-eb3d14556f2c/source/600x600bb.jpg",
        genre = "Classic rock",
        collection = "Favorite collection"
    )

/**
 * Counterpart of the long sample with short artist and track text and otherwise identical fields;
 * unlike the long one, it is public.
 */
val previewMetadataShort =
    TrackMetadata(
        artist = "Black Eyed Peas",
        track = "Why?",
        cover = "https://is2-ssl.mzstatic.com/image/thumb/Music124/v4/3a/1f/e7/3a1fe727-f68f-7e4d-5590-eb3d14556f2c/source/100x100bb.jpg",
        coverLarge = "https://is2-ssl.mzstatic.com/image/thumb/Music124/v4/3a/1f/e7/3a1fe727-f68f-7e4d-5590-eb3d14556f2c/source/600x600bb.jpg",
        genre = "Classic rock",
        collection = "Favorite collection"
    )

/**
 * Shows either the station's info or the track's cover art in a square whose side comes from the
 * screen height, and fades between the two when a station appears or disappears.
 */
@Composable
private fun PlayerCover(
    track: TrackMetadata,
    screenHeight: Int,
    station: Station?,
    onBreakingNewsClose: ((Station) -> Unit),
    onBreakingNewsOpen: ((Station) -> Unit),
) {
    // The context builds the image request and resolves the fallback drawable's URI.
    val context = LocalContext.current
    // The large cover is preferred; the small one is used when the large URL is null or blank.
    val imageUrl = if (!track.coverLarge.isNullOrBlank()) track.coverLarge else track.cover
    // Sized from the screen height passed in, not the panel. Example: 800 gives 800 * 0.40 - 60 =
    // 260, capped to 240dp; 500 gives 140, raised to the 160dp floor.
    val maxCoverSize: Float = (screenHeight * 0.40 - 60).toFloat()


    // The cover side always stays within 160dp to 240dp, whatever the screen height.
    val maxImageSizeDp = max(min(240.dp, maxCoverSize.dp), 160.dp)
    // The same side in pixels, so the image is decoded at its displayed size; 240dp at density
    // 2.75 requests 660px.
    val imageSize = with(LocalDensity.current) { maxImageSizeDp.toPx() }

    // The crossfade is keyed on whether a station exists, not on the station itself, so switching
    // straight from one station to another swaps the content without a fade.
    Crossfade(targetState = station != null, modifier = Modifier.size(maxImageSizeDp)) { showStation ->
        // Display channel info in cover area if channel exists
        if (showStation) {
            // During the fade-out this branch stays composed after station has turned null, so
            // every field falls back to an empty string or null and the callbacks become no-ops
            // instead of throwing.
            StationCoverContent(
                station?.title ?: "",
                station?.frequency ?: "",
                station?.flag,
                { station?.let { onBreakingNewsClose(it) } },
                { station?.let { onBreakingNewsOpen(it) } }
            )
        } else {
            // When both cover URLs are blank, the request loads the no_cover drawable through a
            // resource URI. The same drawable is also the placeholder shown while a real cover
            // loads.
            AsyncImage(
                model = ImageRequest
                    .Builder(context)
                    .data(
                        if (!imageUrl.isNullOrBlank()) Uri.parse(imageUrl)
                        else UriUtils.resourceUri(context, R.drawable.no_cover)
                    )
                    .size(imageSize.roundToInt())
                    .crossfade(true)
                    .placeholder(R.drawable.no_cover)
                    .build(),
                contentDescription = null,
                modifier = Modifier
                    .animateContentSize()
                    .size(maxImageSizeDp)
            )
        }
    }
}


/**
 * A rounded 40dp pill that shows the selected channel's title; the whole pill reacts to taps, not
 * only the text.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
private fun SelectedChannelLine(
    freqStationFlag: String,
    contentColor: Color,
    onClick: () -> Unit
) {
    Surface(
        onClick = onClick,
        modifier = Modifier
            .padding(horizontal = 10.dp)
            .height(40.dp),
        shape = RoundedCornerShape(10.dp),
        color = Color.Unspecified,
    ) {
        // The 40dp height gives the channel title a usable touch target even when it is short.
        BoxWithConstraints {
            Text(
                text = freqStationFlag,
                color = contentColor,
                modifier = Modifier.align(Alignment.Center)
            )
        }
    }
}


/**
 * Shows one line of text by hosting a platform TextView, and scrolls it sideways without end when
 * it does not fit. The factory creates the view once. update runs on each recomposition and
 * reapplies every property, so a change of text, color or size reaches the existing view. A
 * marqueeRepeatLimit of -1 repeats forever, and setTextSize with a plain float reads the value as
 * sp, so 15.sp gives 15sp text.
 */
@Composable
private fun PlayerTextWithMarquee(text: String, selectedContentColor: Color, fontSize: TextUnit) {
    AndroidView(
        factory = { context -> TextView(context) },
        modifier = Modifier.fillMaxWidth(),
        update = { textView ->
            textView.text = text
            textView.maxLines = 1
            textView.ellipsize = TextUtils.TruncateAt.MARQUEE
            textView.marqueeRepeatLimit = -1
            textView.setSingleLine(true)
            textView.setHorizontallyScrolling(true)
            textView.isFocusableInTouchMode = true
            textView.isFocusable = true
            textView.textSize = fontSize.value
            // Marquee only scrolls while the view is selected
            textView.isSelected = true
            textView.setTextColor(selectedContentColor.toArgb())
        }
    )
}

/**
 * A row of a muted icon, a slider that takes all the width left between the two 24dp icons, and a
 * loud icon. onAudioLevelChange fires on every drag movement, not only when the drag ends, because
 * onValueChangeFinished does nothing. With steps above zero the slider snaps to evenly spaced
 * stops; every tick color is transparent, so the stops are not drawn.
 */
@Composable
private fun VolumeRegulator(
    volumeState: VolumeState,
    iconColor: Color,
    onAudioLevelChange: (audioLevel: Float) -> Unit
) {
    // A disabled regulator dims both end icons to the disabled alpha together with the slider.
    val contentAlpha = if (volumeState.isEnabled) {
        LocalContentAlpha.current
    } else ContentAlpha.disabled

    val volumeIconSize = 24.dp
    Row(
        modifier = Modifier.padding(horizontal = 30.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {

        Image(
            painterResource(id = R.drawable.no_volume_outline),
            contentDescription = "No volume",
            modifier = Modifier.size(volumeIconSize),
            alpha = contentAlpha,
            colorFilter = ColorFilter.tint(iconColor)
        )
        // The slider keeps its default 0f to 1f range, so level and the reported audio level stay
        // in that range.
        Slider(
            value = volumeState.level,
            onValueChange = {
                onAudioLevelChange(it)
            },
            modifier = Modifier.weight(1f),
            enabled = volumeState.isEnabled,
            steps = volumeState.steps,
            onValueChangeFinished = {},
            colors = SliderDefaults.colors(
                thumbColor = iconColor,
                activeTrackColor = iconColor,
                activeTickColor = Color.Transparent,
                inactiveTickColor = Color.Transparent,
                disabledActiveTickColor = Color.Transparent,
                disabledInactiveTickColor = Color.Transparent
            )
        )
        Image(
            painterResource(id = R.drawable.max_volume_outline),
            contentDescription = "Max volume",
            modifier = Modifier.size(volumeIconSize),
            alpha = contentAlpha,
            colorFilter = ColorFilter.tint(iconColor)
        )

    }
}

/**
 * Blank parts are dropped: ("A", "B") gives "A - B", ("A", " ") gives "A", (null, "B") gives "B",
 * and both blank gives "".
 */
fun joinTitle(artist: String?, track: String?): String {
    return if (artist.isNullOrBlank() && track.isNullOrBlank()) {
        ""
    } else {
        if (!artist.isNullOrBlank()) {
            if (!track.isNullOrBlank()) {
                "$artist - $track"
            } else {
                artist
            }
        } else {
            // track is non-blank here because the first check ruled out both parts being blank and
            // artist is blank.
            track!!
        }
    }
}

/**
 * Callers reserving room for the collapsed panel must use this value so they match the collapsed
 * height animated in PlayerPanel.
 */
fun getCollapsedHeight(): Dp {
    return collapsedHeight
}

/**
 * Wraps the connection icon in a tappable button. The tap opens the connection screen in every
 * state, including while connecting.
 */
@Composable
private fun DeviceConnectionButton(
    deviceConnectedState: DeviceConnectionState,
    contentColor: Color,
    openDeviceConnectionScreen: () -> Unit
) {
    IconButton(
        onClick = openDeviceConnectionScreen,
    ) {
        DeviceConnectionIcon(deviceConnectedState, contentColor)
    }
}

@Composable
fun DeviceConnectionIcon(
    deviceConnectedState: DeviceConnectionState,
    contentColor: Color
) {
    // Only CONNECTED uses the highlight color; every other state uses the content color.
    val iconColor = if (deviceConnectedState == DeviceConnectionState.CONNECTED)
        IconConnectedColor
    else
        contentColor

    // Blink the icon while connecting
    if (deviceConnectedState == DeviceConnectionState.CONNECTING) {
        // The transition exists only while the state is CONNECTING, so leaving that state drops
        // the animation with it. Each 600ms linear pass runs from transparent to opaque and the
        // next pass runs back, so one full blink lasts 1200ms.
        val infiniteTransition = rememberInfiniteTransition()
        val alphaInfinite by infiniteTransition.animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(600, easing = LinearEasing),
                repeatMode = RepeatMode.Reverse
            )
        )
        // copy replaces only the alpha. While connecting, the color is always contentColor,
        // because the highlight applies only when connected.
        ConnectionIcon(iconColor.copy(alphaInfinite))
    } else {
        ConnectionIcon(iconColor)
    }
}

/**
 * A fixed 32dp icon whose whole look comes from the tint passed in.
 */
@Composable
private fun ConnectionIcon(iconColor: Color) {
    Icon(
        painterResource(id = R.drawable.connection),
        contentDescription = stringResource(id = R.string.device_connection_title),
        modifier = Modifier.size(32.dp),
        tint = iconColor
    )
}

/**
 * The expanded player. Icons and text use the fixed theme colors IconColor and IconHighlightColor,
 * not playerColors.contentColor. From the palette it takes only the three background colors for
 * the gradient and bgColor3 for the play symbol. The channel line reads
 * metadataState.radioChannel, while the cover follows the separate station parameter.
 */
@OptIn(ExperimentalMaterialApi::class, ExperimentalAnimationGraphicsApi::class)
@Composable
fun PlayerPanelView(
    playerState: PlayerState,
    metadataState: MetadataState,
    volumeState: VolumeState,
    isServiceRunning: Boolean,
    station: Station?,
    playerColors: PlayerColors,
    streamQuality: StreamQuality,
    onExpandStateChange: (expanded: Boolean) -> Unit,
    onOpenSettings: () -> Unit,
    changePlayState: (playClicked: Boolean) -> Unit,
    onAudioLevelChange: (audioLevel: Float) -> Unit,
    toggleStreamQuality: () -> Unit,
    onBreakingNewsClose: (radioChannelPredefined: Station) -> Unit,
    onBreakingNewsOpen: (radioChannelPredefined: Station) -> Unit,
    onSelectRadioChannel: () -> Unit,
    onShareChannel: () -> Unit,
    onShareSong: () -> Unit,
    openPlaylistScreen: () -> Unit,
    deviceConnectedState: DeviceConnectionState,
    openDeviceConnectionScreen: () -> Unit
) {
    // Keyed on Unit, the effect runs once each time this view enters composition, which means on
    // each expand but not on each recomposition.
    LaunchedEffect(Unit) { ScreenTracker.TrackScreen("Player") }

    val configuration = LocalConfiguration.current
    // This is the height of the whole screen in dp, taken from the configuration, not the height
    // given to the panel, so every 680dp threshold below looks at the device screen.
    val screenHeightDp = configuration.screenHeightDp
    // Screens taller than 680dp keep the full fixed gaps; shorter ones halve them, so 15dp becomes
    // 7.5dp.
    val spaceHeightDivider = if (screenHeightDp > 680) 1F else 2F

    val iconColor = IconColor
    val iconHighlightColor = IconHighlightColor

    // bgColor3 is also the bottom stop of the gradient, so the play symbol takes the same color as
    // the background behind the button.
    val borderColor = playerColors.bgColor3

    // While the expanded view is composed, back collapses the panel instead of leaving the screen.
    BackHandler { onExpandStateChange(false) }

    // With bgColor3 listed twice the stops fall at 0, 1/3, 2/3 and 1, so the bottom third is solid
    // bgColor3.
    Column(
        modifier = Modifier
            .background(
                Brush.verticalGradient(
                    listOf(
                        playerColors.bgColor,
                        playerColors.bgColor2,
                        playerColors.bgColor3,
                        playerColors.bgColor3
                    )
                )
            ),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        //Header
        PanelHeader(
            screenHeightDp,
            iconColor,
            onOpenSettings,
            onExpandStateChange
        )

        // Selected radio channel line
        val title = metadataState.radioChannel?.title ?: ""
        // A null channel shows an empty line that still keeps its 40dp height and still opens
        // channel selection when tapped.
        SelectedChannelLine(
            freqStationFlag = title,
            contentColor = iconColor,
            onClick = onSelectRadioChannel
        )

        // Each gap is a fixed minimum plus an equal share of the leftover height, so extra space
        // spreads evenly around the cover, song line and play button.
        Spacer(modifier = Modifier.height((15.dp / spaceHeightDivider)))
        // There are four weighted spacers, so the leftover height is split into quarters: with
        // 200dp left over, each of the four gaps gains 50dp. The fixed parts before the cover,
        // song line, play button and volume row are 15, 15, 20 and 15dp, all halved on short
        // screens.
        Spacer(modifier = Modifier.weight(1f))

        // Cover
        PlayerCover(
            metadataState.trackMetadata,
            screenHeightDp,
            station,
            onBreakingNewsClose,
            onBreakingNewsOpen
        )

        Spacer(modifier = Modifier.height((15.dp / spaceHeightDivider)))
        Spacer(modifier = Modifier.weight(1f))

        // Song line
        MetadataLine(
            metadataState.trackMetadata,
            isServiceRunning,
            iconColor,
            onShareChannel,
            onShareSong,
            openPlaylistScreen
        )

        Spacer(modifier = Modifier.height((20.dp / spaceHeightDivider)))
        Spacer(modifier = Modifier.weight(1f))

        // Player play/stop button
        val contentAlpha = if (playerState.isReady) {
            // While the player is not ready, the disabled alpha dims both the circle and the play
            // symbol, and the Surface below ignores taps because enabled is false.
            LocalContentAlpha.current
        } else ContentAlpha.disabled

        // A tap sends the opposite of the current state, so true asks to play and false asks to
        // stop. The circle is 100dp on screens taller than 680dp and 80dp otherwise.
        Surface(
            onClick = { changePlayState(!playerState.isPlaying) },
            modifier = Modifier.size(if (screenHeightDp > 680) 100.dp else 80.dp),
            enabled = playerState.isReady,
            shape = CircleShape,
            color = iconColor.copy(alpha = contentAlpha),
            contentColor = borderColor.copy(alpha = contentAlpha),
        ) {
            // isPlaying selects the end state of the animated vector, so each change of the flag
            // animates the symbol between its play and stop shapes.
            Icon(
                rememberAnimatedVectorPainter(
                    AnimatedImageVector.animatedVectorResource(R.drawable.anim_play_stop),
                    playerState.isPlaying
                ),
                contentDescription = "Play/Stop",
                modifier = Modifier.fillMaxSize()
            )
        }

        Spacer(modifier = Modifier.height((15.dp / spaceHeightDivider)))
        Spacer(modifier = Modifier.weight(1f))

        VolumeRegulator(
            volumeState,
            iconColor,
            onAudioLevelChange
        )

        // No weighted spacer follows this gap or the bottom one, so all leftover height goes into
        // the four gaps above.
        Spacer(modifier = Modifier.height((15.dp / spaceHeightDivider)))

        // Stream quality and device connection
        Row(
            modifier = Modifier.padding(horizontal = 20.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The when is exhaustive over the quality values, so adding a value requires a label
            // here.
            val text = when (streamQuality) {
                StreamQuality.HIGH -> stringResource(id = R.string.quality_high)
                StreamQuality.LOW -> stringResource(id = R.string.quality_low)
            }
            // The label names the current quality. A tap only calls toggleStreamQuality, and the
            // new label appears once the caller passes the new streamQuality.
            TextButton(
                onClick = toggleStreamQuality,
                colors = ButtonDefaults.textButtonColors(contentColor = iconHighlightColor),
                content = {
                    Text(
                        text = text,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                        style = MaterialTheme.typography.body1,
                    )
                }
            )

            // Takes the remaining width and pushes the connection button to the right edge.
            Spacer(modifier = Modifier.weight(1f))

            DeviceConnectionButton(deviceConnectedState, iconColor, openDeviceConnectionScreen)
        }

        Spacer(modifier = Modifier.height((20.dp / spaceHeightDivider)))
    }
}

/**
 * A playlist button on the left, the track and artist text centred, and a share button on the
 * right. PlayerPanelView passes isServiceRunning as shareEnabled, so sharing works only while the
 * service runs. A null track or artist shows as an empty line.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun MetadataLine(
    trackMetadata: TrackMetadata,
    shareEnabled: Boolean,
    iconColor: Color,
    onShareChannel: () -> Unit,
    onShareSong: () -> Unit,
    openPlaylistScreen: () -> Unit
) {
    // Top alignment keeps both buttons level with the first text line when the track or the artist
    // wraps to two lines.
    Row(
        modifier = Modifier.padding(horizontal = 20.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Playlist
        IconButton(
            onClick = openPlaylistScreen,
            modifier = Modifier
                .size(50.dp)
                .padding(5.dp)
        ) {
            Icon(
                painterResource(id = R.drawable.playlist),
                contentDescription = stringResource(id = R.string.playlist),
                modifier = Modifier.size(32.dp),
                tint = iconColor
            )
        }

        Column(
            modifier = Modifier.weight(1f),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The track sits above the artist, 22sp bold over 16sp. Each is capped at two lines
            // and ends with an ellipsis, so the text block is at most four lines tall.
            Text(
                text = trackMetadata.track ?: "",
                color = iconColor,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
            Text(
                text = trackMetadata.artist ?: "",
                color = iconColor,
                fontSize = 16.sp,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
        }

        // Share: a click shares the channel, a long click shares the song
        Surface(
            modifier = Modifier.size(50.dp),
            shape = CircleShape,
            color = Color.Transparent
        ) {
            // Clicks are attached only when enabled; otherwise the icon is dimmed and taps do
            // nothing.
            Box(
                modifier = (if (shareEnabled) Modifier.combinedClickable(
                    onLongClick = onShareSong,
                    onClick = onShareChannel
                ) else Modifier)
                    .fillMaxSize()
                    .padding(10.dp)
            ) {
                Icon(
                    Icons.Default.Share,
                    contentDescription = "Share radio channel",
                    modifier = Modifier.size(30.dp),
                    tint = if (!shareEnabled) iconColor.copy(alpha = ContentAlpha.disabled) else iconColor
                )
            }
        }
    }
}

/**
 * The collapsed strip. A tap anywhere on the row asks to expand and shows no ripple; taps on the
 * play and connection buttons go to those buttons instead. Its background is the single color
 * passed in, not the gradient of the expanded view.
 */
@OptIn(ExperimentalAnimationGraphicsApi::class)
@Composable
private fun PanelMinimized(
    playerState: PlayerState,
    metadataState: MetadataState,
    backgroundColor: Color,
    onExpandStateChange: (expanded: Boolean) -> Unit,
    changePlayState: (playClicked: Boolean) -> Unit,
    deviceConnectedState: DeviceConnectionState,
    openDeviceConnectionScreen: () -> Unit,
) {
    // The same fixed theme color as in the expanded view; the caller's palette colors only the
    // background here.
    val iconColor = IconColor
    // Remembered so the same source survives recomposition of the clickable row.
    val interactionSource = remember { MutableInteractionSource() }

    Row(
        modifier = Modifier
            .background(backgroundColor)
            .padding(horizontal = 5.dp)
            .clickable(interactionSource = interactionSource, indication = null) {
                onExpandStateChange(true)
            },
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Disabled until the player is ready, matching the expanded play button.
        IconButton(
            onClick = { changePlayState(!playerState.isPlaying) },
            enabled = playerState.isReady
        ) {
            // IconButton lowers LocalContentAlpha to the disabled alpha when it is disabled, so
            // reading it here dims the image while the player is not ready.
            Image(
                rememberAnimatedVectorPainter(
                    AnimatedImageVector.animatedVectorResource(R.drawable.anim_play_stop),
                    playerState.isPlaying
                ),
                contentDescription = "Play/Stop",
                modifier = Modifier
                    .padding(8.dp)
                    .size(40.dp),
                alpha = LocalContentAlpha.current,
                colorFilter = ColorFilter.tint(iconColor)
            )
        }

        // Takes the width left between the two buttons and the full strip height, and centres its
        // two text lines vertically.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight(),
            verticalArrangement = Arrangement.Center
        ) {
            // News items show only their title
            val title = if (metadataState.trackMetadata.mediaId != Radio.LOCAL_NEWS_ID &&
                metadataState.trackMetadata.mediaId != Radio.WORLD_NEWS_ID
            ) {
                joinTitle(metadataState.trackMetadata.artist, metadataState.trackMetadata.track)
            } else {
                // For either news id the artist is ignored: artist A and track B show as just B,
                // while other items show A - B. A null track here shows an empty line.
                metadataState.trackMetadata.track ?: ""
            }
            // When the title is wider than the strip, the marquee scrolls it instead of cutting it
            // off.
            PlayerTextWithMarquee(title, iconColor, 15.sp)

            // Shows the app name alone when no channel is selected, otherwise "app name - channel
            // title".
            Text(
                text = joinTitle(stringResource(id = R.string.app_name), metadataState.radioChannel?.title),
                color = iconColor.copy(alpha = 0.73f),
                fontSize = 13.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }

        DeviceConnectionButton(deviceConnectedState, iconColor, openDeviceConnectionScreen)
    }
}

/**
 * The top row of the expanded view: a collapse button on the left, a 42dp spacer, the logo centred
 * in the weighted middle, and then the messages and settings buttons.
 */
@Composable
private fun PanelHeader(
    screenHeight: Int,
    iconColor: Color,
    onOpenSettings: () -> Unit,
    onExpandStateChange: (expanded: Boolean) -> Unit
) {
    // The context serves the messages button, which starts SendDalnoZaActivity itself with an
    // explicit intent rather than going through a callback like the other buttons.
    val context = LocalContext.current

    Row(
        modifier = Modifier.padding(start = 5.dp, top = 5.dp, end = 5.dp),
        verticalAlignment = Alignment.Top
    ) {
        // This button only collapses; it always passes false.
        IconButton(
            onClick = { onExpandStateChange(false) },
            modifier = Modifier
                .padding(6.dp)
                .size(30.dp)
        ) {
            Image(
                painterResource(id = R.drawable.expand),
                contentDescription = "Expand/Collapse",
                colorFilter = ColorFilter.tint(iconColor)
            )
        }

        // 42dp matches one 30dp button with 6dp padding on each side, balancing the two buttons on
        // the right so the logo stays centred.
        Spacer(
            modifier = Modifier.width(42.dp)
        )

        // Logo
        val logoTopPadding = if (screenHeight > 680) 40.dp else 5.dp
        // The weighted box takes all the width the buttons leave, so the logo is centred between
        // them. Its top padding also sets the header's height: 40 + 28 + 5 = 73dp on screens
        // taller than 680dp, against 38dp on shorter ones.
        Box(
            modifier = Modifier
                .weight(1f)
                .padding(top = logoTopPadding, bottom = 5.dp)
        ) {
            Icon(
                painterResource(R.drawable.logo),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .height(28.dp),
                tint = iconColor
            )
        }

        // Messages
        IconButton(
            onClick = {
                context.startActivity(Intent(context, SendDalnoZaActivity::class.java))
            },
            modifier = Modifier
                .padding(6.dp)
                .size(30.dp),
        ) {
            Image(
                painter = painterResource(id = R.drawable.email),
                contentDescription = stringResource(id = R.string.studio_messages),
                colorFilter = ColorFilter.tint(iconColor)
            )
        }

        // Settings
        IconButton(
            onClick = { onOpenSettings() },
            modifier = Modifier
                .padding(6.dp)
                .size(30.dp),
        ) {
            Image(
                painter = painterResource(id = R.drawable.settings_outline),
                contentDescription = stringResource(id = R.string.settings),
                colorFilter = ColorFilter.tint(iconColor)
            )
        }
    }
}

/**
 * The skeleton of the player panel: switches between the minimized and the maximized player
 * following [transition].
 */
@OptIn(ExperimentalAnimationApi::class)
@Composable
fun PlayerPanel(
    modifier: Modifier = Modifier,
    panelHeight: Dp,
    playerState: PlayerState,
    metadataState: MetadataState,
    playerColorsState: PlayerColorsState,
    volumeState: VolumeState,
    deviceConnectedState: DeviceConnectionState,
    station: Station?,
    isServiceRunning: Boolean,
    streamQuality: StreamQuality,
    onExpandStateChange: (expanded: Boolean) -> Unit,
    onOpenSettings: () -> Unit,
    changePlayState: (playClicked: Boolean) -> Unit,
    onAudioLevelChange: (audioLevel: Float) -> Unit,
    toggleStreamQuality: () -> Unit,
    onBreakingNewsClose: (radioChannelPredefined: Station) -> Unit,
    onBreakingNewsOpen: (radioChannelPredefined: Station) -> Unit,
    onSelectRadioChannel: () -> Unit,
    onShareChannel: () -> Unit,
    onShareSong: () -> Unit,
    animationDuration: Int = 100,
    transition: Transition<Boolean>,
    contentEnabled: Boolean = true,
    openPlaylistScreen: () -> Unit,
    openDeviceConnectionScreen: () -> Unit,
) {
    // Zero is rejected as well as negative values, so any caller must pass at least 1.
    if (animationDuration <= 0) {
        throw IllegalArgumentException("Animation shouldn't be less than Zero")
    }

    // Collapsed content is drawn at 95% opacity and expanded content fully opaque. The value
    // follows transition, so it changes together with the height and the corners.
    val opacity by transition.animateFloat(
        transitionSpec = { tween() },
        label = "player opacity"
    ) { expanded ->
        if (expanded) 1f else 0.95f
    }
    // Collapses to the same 53dp returned by getCollapsedHeight, so layouts that reserve that
    // space line up with the panel.
    val playerHeight by transition.animateDp(
        transitionSpec = { tween() },
        label = "player height"
    ) { expanded ->
        if (expanded) panelHeight else collapsedHeight
    }
    // Only the top corners round, and only when collapsed: 10dp collapsed, square when expanded.
    val cornerRadius by transition.animateDp(
        transitionSpec = { tween() },
        label = "rounded corners"
    ) { expanded ->
        if (expanded) 0.dp else 10.dp
    }

    // Each palette color animates separately toward its new target whenever playerColorsState
    // changes, so a new palette fades in instead of jumping.
    val bgColor by animateColorAsState(playerColorsState.colors.bgColor)
    val bgColor2 by animateColorAsState(playerColorsState.colors.bgColor2)
    val bgColor3 by animateColorAsState(playerColorsState.colors.bgColor3)
    val contentColor by animateColorAsState(playerColorsState.colors.contentColor)
    val subtitleColor by animateColorAsState(playerColorsState.colors.subtitleColor)
    // isDark is a Boolean and cannot be interpolated, so it switches at once while the five colors
    // fade.
    val isDark = playerColorsState.colors.isContentColorDark
    // Rebuilt on every frame of the color animations from the animated values, not from
    // playerColorsState directly.
    val playerColors = PlayerColors(bgColor, bgColor2, bgColor3, contentColor, subtitleColor, isDark)

    // The Surface itself is transparent, so the visible background comes from the content: the
    // gradient when expanded and bgColor2 when collapsed. subtitleColor becomes the default
    // content color for anything inside that sets no color of its own.
    Surface(
        modifier = modifier
            .height(playerHeight)
            .fillMaxWidth(),
        shape = RoundedCornerShape(cornerRadius, cornerRadius, 0.dp, 0.dp),
        color = Color.Transparent,
        contentColor = subtitleColor
    ) {
        Box(contentAlignment = Alignment.BottomCenter) {
            // Both sides can be composed at once while the crossfade runs, so the minimized and
            // expanded views must tolerate sharing the same state.
            transition.Crossfade { expanded ->
                Box(modifier = Modifier.graphicsLayer { alpha = opacity }) {
                    // expanded is the state this copy of the content was composed for, not the
                    // live target, so the side fading out keeps showing its own view until it
                    // disappears.
                    if (expanded) {
                        // The expanded view receives the animated palette, so its gradient follows
                        // the color fades frame by frame.
                        PlayerPanelView(
                            playerState = playerState,
                            metadataState = metadataState,
                            volumeState = volumeState,
                            isServiceRunning = isServiceRunning,
                            station = station,
                            playerColors = playerColors,
                            streamQuality = streamQuality,
                            onExpandStateChange = onExpandStateChange,
                            onOpenSettings = onOpenSettings,
                            changePlayState = changePlayState,
                            onAudioLevelChange = onAudioLevelChange,
                            toggleStreamQuality = toggleStreamQuality,
                            onBreakingNewsClose = onBreakingNewsClose,
                            onBreakingNewsOpen = onBreakingNewsOpen,
                            onSelectRadioChannel = onSelectRadioChannel,
                            onShareChannel = onShareChannel,
                            onShareSong = onShareSong,
                            openPlaylistScreen = openPlaylistScreen,
                            deviceConnectedState = deviceConnectedState,
                            openDeviceConnectionScreen = openDeviceConnectionScreen
                        )
                    } else {
                        // The collapsed strip takes only bgColor2 from the animated palette; its
                        // icons use the fixed theme color.
                        PanelMinimized(
                            playerState = playerState,
                            metadataState = metadataState,
                            backgroundColor = bgColor2,
                            onExpandStateChange = onExpandStateChange,
                            changePlayState = changePlayState,
                            deviceConnectedState = deviceConnectedState,
                            openDeviceConnectionScreen = openDeviceConnectionScreen
                        )
                    }
                }
            }
        }
    }
}
