/*
 * Builds the Compose screen of radio channels: a header with a collapsible banner drawn over a
 * scrolling list of news tiles, recently used channels and every channel with its current track.
 * The data comes in as a ChannelsData, a map of TrackMetadata keyed by channel id, and callbacks.
 * Taps are reported back only through those callbacks, and the parent feeds the new state back in.
 * RadioScreen owns the list scroll state and passes it to RadioChannelListScreen, which lays out
 * the sections. It watches the first visible index to decide whether the banner space is shown.
 * The top-level channel values are fixed sample data with generated ids.
 */
package radios

import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.widget.ImageView
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.IconButton
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import app.home.cardPadding
import app.metadata.TrackMetadata
import model.Channel
import player.ChannelPlayback
import player.ChannelsData
import player.PlayState
import theme.DefaultTextColor
import theme.HeaderBackgroundColor
import theme.HeaderContentColor
import theme.SectionTitleColor
import theme.SelectedTextColor
import app.tracking.ScreenTracker
import app.ui.BANNER_HEIGHT

/**
 * Counter for the generated channel ids; each copy in the list below takes the current value and
 * then increments it.
 */
var nextId: Int = 1000
/**
 * Template channel; the list below only uses it through copy(id = ...), so the id given here never
 * appears in the list itself.
 */
val MAIN_NEWS_CHANNEL = Channel(
    "main_news_channel",
    "Livestream",
    "android.resource://com.example.radiotest/drawable/channel_main_logo",
    iconId = 2131230853, iconIdBig = 2131230853,
    nameId = 2131886263, moodId = 2131886277,
    subId = 2131886277, moodDescriptionId = 2131886264,
    altTextId = 2131886265
)
val TOP40_CHANNEL = Channel(
    "top40_channel",
    "Top40",
    "android.resource://com.example.radiotest/drawable/channel_top40_logo",
    iconId = 2131230846, iconIdBig = 2131230846,
    nameId = 2131886315, moodId = 2131886277,
    subId = 2131886284, moodDescriptionId = 2131886316,
    altTextId = 2131886318
)

/**
 * Top-level properties initialise in textual order, so nextId is already 1000 here. Seven
 * MAIN_NEWS/TOP40 pairs give 14 entries with ids "1000" to "1013". Even positions are news copies
 * and odd positions are Top40 copies, and nextId ends at 1014.
 */
val channels = listOf(
    MAIN_NEWS_CHANNEL.copy(id = (nextId++).toString()),
    TOP40_CHANNEL.copy(id = (nextId++).toString()),

    MAIN_NEWS_CHANNEL.copy(id = (nextId++).toString()),
    TOP40_CHANNEL.copy(id = (nextId++).toString()),

    MAIN_NEWS_CHANNEL.copy(id = (nextId++).toString()),
    TOP40_CHANNEL.copy(id = (nextId++).toString()),

    MAIN_NEWS_CHANNEL.copy(id = (nextId++).toString()),
    TOP40_CHANNEL.copy(id = (nextId++).toString()),

    MAIN_NEWS_CHANNEL.copy(id = (nextId++).toString()),
    TOP40_CHANNEL.copy(id = (nextId++).toString()),

    MAIN_NEWS_CHANNEL.copy(id = (nextId++).toString()),
    TOP40_CHANNEL.copy(id = (nextId++).toString()),

    MAIN_NEWS_CHANNEL.copy(id = (nextId++).toString()),
    TOP40_CHANNEL.copy(id = (nextId++).toString()),


    )
/**
 * Wraps each channel with a play state. Only id "1010" starts as PLAYING, and that is position 10,
 * a news copy. Every other channel starts IDLE.
 */
val channelItems = channels.map {
    ChannelPlayback(
        it,
        if (it.id == "1010") PlayState.PLAYING else PlayState.IDLE
    )
}

@Composable
fun ChannelItem(width: Dp, channel: Channel, metadata: TrackMetadata?, selected: Boolean, playing: Boolean, onSelected: (Channel)->Unit) {
    val textColor = if(selected) SelectedTextColor else DefaultTextColor

    // The whole 94dp row is the tap target, and it reports the channel rather than changing any
    // state itself.
    Row(Modifier.fillMaxWidth().height(94.dp).clickable {
        onSelected(channel)
    }, verticalAlignment = Alignment.CenterVertically){
        // The same width is used as leading and trailing inset, so a caller passing 15dp gets 15dp
        // on both sides.
        Spacer(Modifier.width(width))

        Box {
            Image(painterResource(channel.iconId), contentDescription = null, modifier = Modifier.fillMaxHeight(), contentScale = ContentScale.Crop)
            if(selected) {
                // Drawn in the same Box after the small icon, so when selected the big icon covers
                // it; the playing animation is then centred on top of both.
                Image(painterResource(channel.iconIdBig), contentDescription = null, modifier = Modifier.fillMaxHeight(), contentScale = ContentScale.Crop)
                if(playing) {
                    Box(Modifier.align(Alignment.Center)) {
                        PlayingAnimationBoxes()
                    }
                }
            }
        }

        Spacer(Modifier.width(10.dp))

        // As the only weighted child in the Row, this column takes all width left after the icon
        // and spacers, whatever the weight value.
        Column(modifier = Modifier.weight(0.5F).fillMaxHeight(),
            verticalArrangement = Arrangement.Center) {
            // With no metadata for the channel, title and artist become empty strings, but the
            // lines are still laid out.
            val title = metadata?.track ?: ""
            val artist = metadata?.artist ?: ""
            Text(text = channel.name, color = textColor, fontSize = 10.sp)
            Spacer(Modifier.height(5.dp))
            Text(text = title, color = textColor, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            Text(text = artist, color = textColor, fontSize = 13.sp, fontWeight = FontWeight.Normal)
        }

        Spacer(Modifier.width(width))
    }
}//ChannelItem

@Composable
fun NewsItem(modifier: Modifier = Modifier, title: String, icon: Int, playing: Boolean, showPlay: Boolean, onPlayBtnClick: (Boolean) -> Unit) {
    // The 1.87 aspect ratio ties the tile height to its width, so the two tiles sharing a row stay
    // the same height.
    Surface(modifier.fillMaxWidth().aspectRatio(1.87F), shape = RoundedCornerShape(10.dp)){
        Box(modifier = Modifier.fillMaxSize()){
            Image(painterResource(icon), contentDescription = null, modifier = Modifier.fillMaxHeight(), contentScale = ContentScale.Crop)
            if(playing) {
                // overlay marking the active news tile
                Image(painterResource(2131231354), contentDescription = null, modifier = Modifier.fillMaxHeight(), contentScale = ContentScale.Crop)
            }
            Text(text = title, modifier = Modifier.align(Alignment.TopStart).padding(9.dp), color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)

            // The callback gets the opposite of showPlay: a PLAYING tile sends false, and an IDLE
            // or any other state sends true. The caller decides what that means.
            IconButton(onClick = { onPlayBtnClick(!showPlay) }, modifier = Modifier.align(Alignment.BottomEnd)) {
                PlayIcon(Modifier.padding(9.dp), Color.White, showPlay)
            }
            // The animation needs both flags, so it appears only when the state is exactly
            // PLAYING; other non-IDLE states show just the overlay.
            if(playing && showPlay) {
                Box(Modifier.align(Alignment.BottomStart)) {
                    PlayingAnimationBoxes()
                }
            }
        }
    }
}

/**
 * Lays out the sections in the order news, recent (only if non-empty), then all channels. The list
 * state and padding come from the caller, so the header drawn over the list stays clear of the
 * first item.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun RadioChannelListScreen(
    contentPadding: PaddingValues,
    channelsData: ChannelsData, trackMetaList: Map<String, TrackMetadata>,
    listState: LazyListState = rememberLazyListState(),
    onChannelSelected: (Channel)->Unit,
    onLocalNewsPlay: (Boolean) -> Unit,
    onWorldNewsPlay: (Boolean) -> Unit){
    val padding = 15.dp

    // Once per screen visit, not on every recomposition.
    LaunchedEffect(Unit) { ScreenTracker.trackScreen("News-und-Channel") }

    LazyColumn(
        state = listState,
        contentPadding = contentPadding
    ) {
        //news
        item(key = "news_title"){
            Text(
                text = stringResource(2131886325),
                modifier = Modifier.padding(horizontal = padding),
                color = SectionTitleColor,
                fontSize = 13.sp
            )
            Spacer(Modifier.height(10.dp))
        }
        item(key = "news_item"){
            Row(Modifier.padding(horizontal = padding)) {
                // localNewsFirst only swaps which tile sits on the left; each tile keeps its own
                // title, image, state and callback.
                if(channelsData.localNewsFirst) {
                    NewsItem(
                        Modifier.weight(0.5F),
                        stringResource(2131886324),
                        2131230851,
                        channelsData.localNews.state != PlayState.IDLE,
                        channelsData.localNews.state == PlayState.PLAYING,
                        onLocalNewsPlay
                    )
                    Spacer(Modifier.width(padding))
                    NewsItem(
                        Modifier.weight(0.5F),
                        stringResource(2131886327),
                        2131230899,
                        channelsData.worldNews.state != PlayState.IDLE,
                        channelsData.worldNews.state == PlayState.PLAYING,
                        onWorldNewsPlay
                    )
                } else {
                    NewsItem(
                        Modifier.weight(0.5F),
                        stringResource(2131886327),
                        2131230899,
                        channelsData.worldNews.state != PlayState.IDLE,
                        channelsData.worldNews.state == PlayState.PLAYING,
                        onWorldNewsPlay
                    )
                    Spacer(Modifier.width(padding))
                    NewsItem(
                        Modifier.weight(0.5F),
                        stringResource(2131886324),
                        2131230851,
                        channelsData.localNews.state != PlayState.IDLE,
                        channelsData.localNews.state == PlayState.PLAYING,
                        onLocalNewsPlay
                    )
                }
            }
            Spacer(Modifier.height(20.dp))
        }

        //recent
        if(channelsData.recentChannels.isNotEmpty()){
            item(key = "recent_title"){
                Text(
                    text = stringResource(2131886326),
                    modifier = Modifier.padding(horizontal = padding),
                    color = SectionTitleColor,
                    fontSize = 13.sp
                )
            }
            item(key = "recent_item"){
                LazyRow(contentPadding = PaddingValues(horizontal = padding)) {
                    // Items are keyed by channel id, so animateItem can animate reordering of
                    // recent channels. The lazy list needs these keys to be unique, and a repeated
                    // id throws.
                    items(channelsData.recentChannels, key = { item -> item.id }) { channel ->
                        RecentItem(Modifier.animateItem(), channel, onChannelSelected)
                        Spacer(Modifier.width(10.dp))
                    }
                }
                Spacer(Modifier.height(10.dp))
            }
        }//recent items

        //All list
        item(key = "all_title"){
            Text(
                text = stringResource(2131886323),
                modifier = Modifier.padding(horizontal = padding),
                color = SectionTitleColor,
                fontSize = 13.sp
            )
        }
        // These rows have no key, so they are tracked by position. Selected means any non-IDLE
        // state, while the playing animation needs PLAYING.
        items(channelsData.playbacks){ item ->
            val meta = trackMetaList[item.channel.id]
            ChannelItem(
                padding,
                item.channel,
                meta,
                item.state != PlayState.IDLE,
                item.state == PlayState.PLAYING, onChannelSelected
            )
        }
    }
}

/**
 * Stacks the header Surface over the list in one Box. The list is composed first, so the header
 * draws on top and the list scrolls beneath it.
 */
@Composable
fun RadioScreen(bottomPadding: Dp = 0.dp, channelsData: ChannelsData, trackMetaList: Map<String, TrackMetadata>,
                 onChannelSelected: (Channel)->Unit,
                 onLocalNewsPlay: (Boolean) -> Unit,
                 onWorldNewsPlay: (Boolean) -> Unit){

    Box {
        val listState = rememberLazyListState()
        val scrolledDown = remember { mutableStateOf(false) }
        // The collector keeps the previousIndex of the composition it launched in, because the
        // effect restarts only when listState changes.
        var previousIndex = 0

        // track the scroll direction to hide the banner while scrolling down
        LaunchedEffect(listState) {
            snapshotFlow { listState.firstVisibleItemIndex }
                .collect {
                    // Only index changes count. Going from item 3 to 5 sets scrolledDown true, and
                    // then from 5 to 4 sets it false. Repeated emissions of the same index leave
                    // the flag alone.
                    if (it != previousIndex) {
                        scrolledDown.value = it > previousIndex
                        previousIndex = it
                    }
                }
        }

        // Matches the header's full height with the banner visible: the 45dp title row plus the
        // banner spacer.
        val headerHeight = 45.dp + BANNER_HEIGHT
        // With the extra 12dp, the first list item starts just below the expanded header. That
        // padding stays the same when the banner collapses.
        val topPadding = 12.dp + headerHeight
        // bottomPadding defaults to 0.dp, so the list's bottom padding is then just 10.dp.
        RadioChannelListScreen(
            PaddingValues(start = 0.dp, top = topPadding, end = 0.dp, bottom = 10.dp + bottomPadding),
            channelsData, trackMetaList, listState, onChannelSelected, onLocalNewsPlay, onWorldNewsPlay
        )

        Surface(
            shape = RoundedCornerShape(topStart = 0.dp, topEnd = 0.dp, bottomEnd = 10.dp, bottomStart = 10.dp),
            color = HeaderBackgroundColor,
            contentColor = HeaderContentColor,
            elevation = 5.dp
        ){
            Column {
                // Hiding the spacer shrinks the header to the 45dp title row while scrolling down,
                // and brings back the banner gap when scrolling up.
                AnimatedVisibility(visible = !scrolledDown.value) {
                    Spacer(Modifier.fillMaxWidth().height(BANNER_HEIGHT))
                }
                Row(
                    Modifier.fillMaxWidth().height(45.dp).padding(start = cardPadding, end = cardPadding),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(text = stringResource(2131886874), color = HeaderContentColor, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

//RecentItem
@Composable
fun RecentItem(modifier: Modifier = Modifier, channel: Channel, onSelected: (Channel)->Unit) {
    // FillHeight with wrapContentWidth fixes the height at 70dp and lets the width follow the
    // image's aspect ratio.
    Image(
        painterResource(channel.iconId),
        contentDescription = null,
        modifier = modifier.height(70.dp).wrapContentWidth().clickable {
            onSelected(channel)
        },
        contentScale = ContentScale.FillHeight
    )
}

/**
 * Both branches draw a 35dp image on a circle of the given colour at half alpha. Which drawable is
 * used depends only on the playing flag.
 */
@Composable
fun PlayIcon(modifier: Modifier = Modifier, color: Color, playing: Boolean){
    if(playing){
        Image(painterResource(2131231300), contentDescription = null, modifier = modifier.size(35.dp).background(color.copy(alpha = 0.5F), CircleShape).padding(2.dp))
    }else{
        // This branch pads 4dp at the start and none at the end, unlike the even 2dp of the other
        // branch, so its image sits off-centre in the circle.
        Image(painterResource(2131231301), contentDescription = null, modifier = modifier.size(35.dp).background(color.copy(alpha = 0.5F), CircleShape).padding(start = 4.dp, top = 2.dp, bottom = 2.dp))
    }
}//PlayIcon

@Composable
fun PlayingAnimationBoxes(
    modifier: Modifier = Modifier,
    size: Dp = 30.dp,
    color: Color = Color.White
) {
    // Hosts a classic ImageView, because the animated vector is driven through
    // AnimatedVectorDrawableCompat. The factory block runs when the view is created.
    AndroidView(
        factory = { context ->
            ImageView(context).apply {
                val avd = AnimatedVectorDrawableCompat.create(context, 2131230821)
                // restart the animation whenever it ends so it loops
                avd?.registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {
                    override fun onAnimationEnd(drawable: Drawable?) {
                        // Posting defers the restart until after the end callback has returned,
                        // instead of starting again from inside it.
                        post { avd?.start() }
                    }
                })
                setImageDrawable(avd)
                // The tint recolours the drawable with the Compose colour converted to an ARGB
                // int, so the default white can be replaced by callers.
                imageTintList = ColorStateList.valueOf(color.toArgb())
                avd?.start()
            }
        },
        modifier = modifier.padding(10.dp).size(size)
    )
}
