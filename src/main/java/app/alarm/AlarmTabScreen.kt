/*
 * Renders the alarm tab in Jetpack Compose: a lazy list whose first item holds a ticking clock
 * with an add button, followed by one row per alarm, all under a header with a title and a help
 * button. AlarmScreen collects the list's first-visible-item scroll offset into state and passes
 * it to AlarmMainContent, which moves and fades the clock as it scrolls away. New, edit and toggle
 * actions leave through the caller's callbacks, and the help button opens a URL from string
 * resources. An empty alarm list shows a centred message below the clock.
 */
package app.alarm

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.Divider
import androidx.compose.material.FloatingActionButton
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Switch
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.outlined.Info
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import util.UrlOpener
import app.home.cardPadding
import app.home.headerOffset
import navigation.MainTab
import app.theme.hintTextColor
import app.theme.secondaryTextColor
import app.ui.TabHeader
import app.tracking.ScreenTracker
import app.ui.BANNER_HEIGHT
import de.telbevex.android.app2.R
import de.telbevex.android.app2.view.alarm.tickSeconds
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.toImmutableList
import kotlin.math.max

/**
 * Nine sample entries made of three patterns repeated three times with ids 1 to 9; the third
 * pattern passes every AlarmWeekday value and an empty string.
 */
internal val defaultAlarms = listOf(
    AlarmItem(1, 8, 0, "8:00", "Beschreibung", listOf(AlarmWeekday.MON, AlarmWeekday.SUN).toImmutableList(), true),
    AlarmItem(2, 8, 0, "9:45", "Wecker", listOf(AlarmWeekday.TUE, AlarmWeekday.FRI).toImmutableList(), false),
    AlarmItem(3, 8, 0, "23:13", "", AlarmWeekday.values().toList().toImmutableList(), true),
    AlarmItem(4, 8, 0, "8:00", "Beschreibung", listOf(AlarmWeekday.MON, AlarmWeekday.SUN).toImmutableList(), true),
    AlarmItem(5, 8, 0, "9:45", "Wecker", listOf(AlarmWeekday.TUE, AlarmWeekday.FRI).toImmutableList(), false),
    AlarmItem(6, 8, 0, "23:13", "", AlarmWeekday.values().toList().toImmutableList(), true),
    AlarmItem(7, 8, 0, "8:00", "Beschreibung", listOf(AlarmWeekday.MON, AlarmWeekday.SUN).toImmutableList(), true),
    AlarmItem(8, 8, 0, "9:45", "Wecker", listOf(AlarmWeekday.TUE, AlarmWeekday.FRI).toImmutableList(), false),
    AlarmItem(9, 8, 0, "23:13", "", AlarmWeekday.values().toList().toImmutableList(), true),
).toImmutableList()

/**
 * Must be called inside a BoxScope because it centres the clock with align. Reading tick from
 * tickSeconds recomposes this function on each new value, and the value is passed to the clock as
 * Duration.Seconds.
 */
@Composable
private fun BoxScope.AlarmClockWithState(timeLabel: String) {
    val tick by tickSeconds()
    AlarmClock(
        modifier = Modifier
            .padding(vertical = 40.dp)
            .align(Alignment.Center)
            .fillMaxWidth(0.8f),
        timeLabel = timeLabel,
        clockType = Duration.Seconds(tick),
    )
}

/**
 * Draws the clock and the add button and applies the scroll effect from the scroll pixel count
 * given by AlarmScreen.
 */
@Composable
private fun AlarmMainContent(
    scroll: Int,
    timeLabel: String,
    onNewAlarm: () -> Unit,
) {
    // A new scroll value recomposes this function, so both locals restart at 0 and the layer block
    // then adds scroll - 0; in effect contentOffset equals scroll.
    var contentOffset = 0f
    var oldScroll = 0
    // Remembered so the measured height survives recomposition, unlike the two locals above. It
    // stays at 0, and the content opaque, until the first layout pass reports a size.
    var contentHeight by remember { mutableStateOf(0.dp) }
    val density = LocalDensity.current
    Column(
        modifier = Modifier
            .onGloballyPositioned {
                // Converts the measured pixel height to dp; a changed size writes the state and
                // recomposes with the new height.
                contentHeight = with(density) { it.size.height.toDp() }
            }
            // Moves the content at half the scroll speed and fades it out while scrolling away
            .graphicsLayer {
                // Example: with scroll 300 px and a content height of 600 px, translationY is 150
                // and alpha 0.5. From 600 px on, max clamps alpha at 0 instead of letting it go
                // negative.
                contentOffset += (scroll - oldScroll)
                translationY = contentOffset * 0.5f
                // The dp height is converted with the layer's own density so both sides of the
                // division are pixels.
                alpha = if (contentHeight > 0.dp) max(0f, 1f - (contentOffset / contentHeight.toPx())) else 1f
                oldScroll = scroll
            }
            .wrapContentHeight()
            .fillMaxWidth(),
    ) {
        Spacer(modifier = Modifier.height(12.dp))
        // The button is placed in the same Box as the clock so it overlaps the clock's
        // bottom-right corner instead of taking its own row.
        Box(modifier = Modifier.fillMaxWidth()) {
            AlarmClockWithState(timeLabel = timeLabel)
            FloatingActionButton(
                onClick = onNewAlarm,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(bottom = 10.dp),
                backgroundColor = MaterialTheme.colors.primary,
                contentColor = MaterialTheme.colors.onPrimary,
            ) {
                Icon(imageVector = Icons.Filled.Add, contentDescription = null)
            }
        }
    }
}

/**
 * Holds no alarm state of its own: the caller owns the list and reacts to the three callbacks.
 * bottomPadding is extra space reserved below the content, 60dp by default.
 */
@Composable
fun AlarmScreen(
    bottomPadding: Dp = 60.dp,
    alarms: ImmutableList<AlarmItem>,
    timeLabel: String,
    onNewAlarm: () -> Unit,
    onEditAlarm: (AlarmItem) -> Unit,
    onEnableAlarmChange: (AlarmItem) -> Unit
) {
    // Once when the screen appears, not on each recomposition.
    LaunchedEffect(Unit) { ScreenTracker.trackScreen("Wecker") }

    Box(
        modifier = Modifier,
    ) {
        val ctx = LocalContext.current
        // Used both for the list's leading spacer and for the header height, so the clock starts
        // just below the header.
        val topHeight = headerOffset + BANNER_HEIGHT
        val listState = rememberLazyListState()
        var scroll by remember { mutableStateOf(0) }

        // scroll holds how many pixels of the first visible item have passed the top, so it grows
        // as the clock item (item 0) scrolls away.
        LaunchedEffect(listState) {
            // The offset is measured within whichever item is first visible, so once the clock
            // item has left the screen the value follows an alarm row instead.
            snapshotFlow { listState.firstVisibleItemScrollOffset }.collect { firstVisibleOffset ->
                scroll = firstVisibleOffset
            }
        }
        // With alarms, the list reserves bottomPadding + 20dp at its bottom. When empty, it keeps
        // only 20dp and the spacer below the empty message adds the same reserve.
        val contentPadding = if (alarms.isNotEmpty()) bottomPadding + 20.dp else 20.dp
        Column(modifier = Modifier.fillMaxSize()) {
            LazyColumn(
                modifier = Modifier
                    .padding(horizontal = cardPadding),
                state = listState,
                contentPadding = PaddingValues(bottom = contentPadding),
            ) {
                // The spacer and clock are list items so they scroll together with the alarm rows.
                item {
                    Spacer(modifier = Modifier.height(topHeight))
                    AlarmMainContent(
                        scroll = scroll,
                        timeLabel = timeLabel,
                        onNewAlarm = onNewAlarm,
                    )
                }

                // Every row, the last one included, is followed by a Divider.
                items(alarms) { currentAlarm ->
                    AlarmView(
                        alarm = currentAlarm,
                        onEditAlarm = onEditAlarm,
                        onEnableAlarmChange = onEnableAlarmChange,
                    )
                    Divider()
                }
            }
            // The LazyColumn has no weight, so it takes only its content height; the free space is
            // split 2:1 above and below the message, placing it lower than centre, with the fixed
            // reserve added under it.
            if (alarms.isEmpty()) {
                Spacer(modifier = Modifier.weight(2f))
                Text(
                    text = stringResource(de.telbevex.android.app2.R.string.alarm_empty),
                    modifier = Modifier
                        .padding(horizontal = cardPadding * 2)
                        .fillMaxWidth()
                        .wrapContentHeight(),
                    color = hintTextColor(),
                    textAlign = TextAlign.Center,
                )
                Spacer(modifier = Modifier.weight(1f))
                Spacer(modifier = Modifier.height(bottomPadding + 20.dp))
            }
        }
        // Declared after the Column in the Box, so it is drawn on top and the list scrolls beneath
        // it.
        TabHeader(height = topHeight) {
            Spacer(modifier = Modifier.height(10.dp))
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = cardPadding),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    modifier = Modifier.weight(1f),
                    text = stringResource(MainTab.Alarm.label()),
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    color = secondaryTextColor(),
                )
                // Uses the context captured at composition, since the click handler runs outside
                // composition and cannot read LocalContext.
                IconButton(
                    modifier = Modifier.size(30.dp),
                    onClick = { openHelpUrl(ctx) },
                ) {
                    Icon(imageVector = Icons.Outlined.Info, contentDescription = null)
                }
            }
        }
    }
}

/**
 * The whole row opens editing; the switch hands back the same alarm unchanged, so the caller
 * decides the new enabled state. The first line reads "<time> Uhr", the second the description and
 * the days text.
 */
@Composable
fun AlarmView(
    alarm: AlarmItem,
    onEditAlarm: (AlarmItem) -> Unit,
    onEnableAlarmChange: (AlarmItem) -> Unit
) {
    Row(
        modifier = Modifier
            .clickable { onEditAlarm(alarm) }
            .background(MaterialTheme.colors.surface)
            .padding(vertical = 10.dp)
            .wrapContentHeight()
            .fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier.weight(1f),
        ) {
            Text(
                text = "${alarm.time} Uhr",
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
            val daysText = alarmDaysText(alarm.daysEnabled)
            Text(
                text = buildString {
                    // An empty or whitespace-only description is left out together with its
                    // separator, so the line holds only the days text.
                    if (alarm.description.isNotBlank()) {
                        append(alarm.description)
                        append(" - ")
                    }
                    append(daysText)
                },
                color = secondaryTextColor(),
                fontSize = 15.sp,
            )
        }
        Spacer(modifier = Modifier.width(10.dp))
        Switch(
            checked = alarm.isEnabled,
            onCheckedChange = { onEnableAlarmChange(alarm) },
        )
    }
}

/**
 * Reads the help address from string resources at click time and hands it to UrlOpener.
 */
private fun openHelpUrl(ctx: Context) {
    UrlOpener.open(ctx, ctx.getString(R.string.help_screen_url))
}
