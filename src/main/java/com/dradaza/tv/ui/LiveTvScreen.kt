/*
 * Shows the Live TV tab: it loads the channel list from Api.iptvChannels, then shows a spinner
 * while the list is null, an empty state when it is empty, and otherwise a rail of group names
 * beside an adaptive grid of ChannelCard tiles. The selected group is owned by the caller:
 * focusing or clicking a rail row reports it through onGroupSelected, and the grid filters by the
 * selectedGroup passed back in. Focus is restored in two ways, both retried on a timer: a bumped
 * focusAll targets the "All" row, and focusUrl targets a channel card. Each card registers its
 * FocusRequester in channelFocus, which the focusUrl effect reads. ChannelCard checks
 * Api.liveHealth to dim and tag channels that are not live.
 */
package com.dradaza.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.dradaza.tv.data.Api
import com.dradaza.tv.state.Route
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Live TV tab — group rail + channel grid. The IPTV playlist is fetched when this tab is composed.
@Composable
fun LiveTvScreen(
    nav: (Route) -> Unit,
    focusAll: Int = 0,
    onRetry: () -> Unit = {},
    selectedGroup: String = "All",
    onGroupSelected: (String) -> Unit = {},
    // Url of the channel focus should return to; onFocusConsumed clears it.
    focusUrl: String? = null,
    onChannelSelected: (String) -> Unit = {},
    onFocusConsumed: () -> Unit = {},
) {
    // Null means the fetch has not finished; an empty list is handled separately below as a failed
    // or empty load.
    var channels by remember { mutableStateOf<List<Api.Channel>?>(null) }
    var lastFocusedGroup by remember { mutableStateOf("All") }
    val allItemFocus = remember { FocusRequester() }
    val railState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val gridState = rememberLazyGridState()
    // Maps channel url to its card's FocusRequester. Cards add entries when they are first
    // composed, and nothing here removes them, so an entry can belong to a card that is no longer
    // on screen. Calling requestFocus on such a requester throws, which is why every focus request
    // is wrapped in runCatching.
    val channelFocus = remember { mutableMapOf<String, FocusRequester>() }
    // Holds the last focusAll value still waiting to be served; 0 means nothing is pending.
    var pendingAllFocus by remember { mutableIntStateOf(0) }

    // A bumped focusAll asks for focus on the "All" group once the list is there.
    LaunchedEffect(focusAll) { if (focusAll > 0) pendingAllFocus = focusAll }
    // This effect is keyed on channels too, so a request made during loading is kept until the
    // rail exists. It then tries up to 10 times, 50 ms apart, because the "All" row may not be
    // composed yet. After about 500 ms it gives up and clears the request.
    LaunchedEffect(pendingAllFocus, channels) {
        if (pendingAllFocus <= 0 || channels == null) return@LaunchedEffect
        repeat(10) {
            if (runCatching { allItemFocus.requestFocus() }.isSuccess) {
                pendingAllFocus = 0
                return@LaunchedEffect
            }
            delay(50)
        }
        pendingAllFocus = 0
    }
    // Fetch the channel list once this screen is composed.
    LaunchedEffect(Unit) {
        // This runs only when the screen enters composition, so it does not refetch by itself
        // after a failure.
        channels = Api.iptvChannels()
    }

    val all = channels
    if (all == null) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator(color = GoldDark)
                Spacer(Modifier.height(12.dp))
                Text("Loading channels…", color = TextDim, fontSize = 13.sp)
            }
        }
        return
    }

    // Returning here means the rail and grid are never composed with zero channels.
    if (all.isEmpty()) { EmptyState("No More Data", "Channel list load nahi hui — connection check karein"); return }

    // Groups are sorted by channel count, highest first, with blank and "Undefined" groups
    // dropped. For example, News×5, Sports×3, ""×2 and Undefined×1 give ["All", "News", "Sports"].
    // Channels in a dropped group appear only under "All".
    val groups = remember(all) {
        listOf("All") + all.groupingBy { it.group }.eachCount()
            .entries.filter { it.key.isNotBlank() && it.key != "Undefined" }
            .sortedByDescending { it.value }.map { it.key }
    }
    val shown = remember(all, selectedGroup) { if (selectedGroup == "All") all else all.filter { it.group == selectedGroup } }

    // Scroll the grid to the channel given by focusUrl and move focus onto it.
    LaunchedEffect(focusUrl, shown) {
        val url = focusUrl ?: return@LaunchedEffect
        // If the url is not in the current filter, idx is -1 and no scroll happens, but the retry
        // loop below still tries any requester already registered for it.
        val idx = shown.indexOfFirst { it.url == url }
        // Scrolling comes first so the target card gets composed and registers its requester in
        // channelFocus.
        if (idx >= 0) runCatching { gridState.scrollToItem(idx) }
        // Tries 14 times, 50 ms apart (about 700 ms), while the scrolled card composes.
        repeat(14) {
            channelFocus[url]?.let { fr ->
                if (runCatching { fr.requestFocus() }.isSuccess) {
                    onFocusConsumed()
                    return@LaunchedEffect
                }
            }
            delay(50)
        }
        // This is called on failure as well, so the caller always clears focusUrl and the effect
        // does not rerun on the same url.
        onFocusConsumed()
    }

    // Probe the first 24 shown channels for liveness after a short debounce.
    LaunchedEffect(selectedGroup) {
        delay(400)
        Api.probeLive(shown.take(24))
    }

    Row(Modifier.fillMaxSize()) {
        // Group rail
        LazyColumn(
            state = railState,
            modifier = Modifier
                .width(205.dp)
                .padding(start = 16.dp, top = 6.dp),
            contentPadding = PaddingValues(bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            itemsIndexed(groups) { index, g ->
                var focused by remember { mutableStateOf(false) }
                val isActive = g == selectedGroup
                // Focus takes priority over selection, so a row that is both focused and active
                // gets the solid colour.
                val rowBg = when {
                    focused -> GoldDark
                    isActive -> GoldDark.copy(alpha = 0.22f)
                    else -> Color.Transparent
                }
                // Only the "All" row carries allItemFocus; the other rows cannot be targeted
                // directly.
                val rowModifier = Modifier
                    .fillMaxWidth()
                    .height(44.dp)
                    .then(
                        if (g == "All") Modifier.focusRequester(allItemFocus)
                        else Modifier,
                    )
                    .clip(RoundedCornerShape(10.dp))
                    .background(rowBg)
                    .onFocusChanged {
                        // Focus alone selects the group, so moving the D-pad down the rail
                        // refilters the grid as it goes. Scrolling to the row index keeps the
                        // focused row visible.
                        focused = it.isFocused
                        if (it.isFocused) {
                            lastFocusedGroup = g
                            onGroupSelected(g)
                            scope.launch { railState.scrollToItem(index) }
                        }
                    }
                    .clickable {
                        // A click selects the group and also calls onRetry, which the caller can
                        // use to reload.
                        onGroupSelected(g)
                        onRetry()
                    }
                    .padding(horizontal = 14.dp)
                Row(modifier = rowModifier, verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        g, color = if (focused || isActive) Color.White else TextPrimary,
                        fontSize = 14.sp,
                        fontWeight = if (focused) FontWeight.Bold else FontWeight.Normal,
                        modifier = Modifier.weight(1f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }

        // Channel grid
        LazyVerticalGrid(
            state = gridState,
            columns = GridCells.Adaptive(150.dp),
            contentPadding = PaddingValues(start = 16.dp, top = 6.dp, end = 20.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Keying by url makes urls a required unique key: lazy grids throw on duplicate keys,
            // so two channels with the same url in the shown list would fail here.
            items(shown, key = { it.url }) { c ->
                val fr = remember(c.url) { FocusRequester().also { channelFocus[c.url] = it } }
                ChannelCard(c, fr, ChannelOpenAction(onChannelSelected, c, nav))
            }
        }
    }
}

/**
 * Draws one channel tile with its name below it. A null requester means the card cannot be
 * targeted for focus restoration; onClick is run on a click or select.
 */
@Composable
internal fun ChannelCard(channel: Api.Channel, requester: FocusRequester? = null, onClick: () -> Unit) {
    // Channels probed dead (or flagged dead) are dimmed and tagged "offline" but stay clickable.
    val health = Api.liveHealth[channel.url]
    // A probe result overrides the channel's own flag. For example, health true with channel.dead
    // true counts as live, and only a missing probe result falls back to channel.dead.
    val dead = health == false || (health == null && channel.dead)
    var focused by remember { mutableStateOf(false) }
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        var tile = Modifier
            .fillMaxWidth()
            .height(96.dp)
        // The requester is attached before onFocusChanged in the chain, so focus requested through
        // it also updates the focused state.
        if (requester != null) tile = tile.focusRequester(requester)
        tile = tile.onFocusChanged { focused = it.isFocused }
            .clip(RoundedCornerShape(10.dp))
            .background(Surface)
            .then(if (focused) Modifier.border(2.dp, Color.White, RoundedCornerShape(10.dp)) else Modifier)
            .clickable(onClick = onClick)
            .padding(10.dp)
        Box(modifier = tile, contentAlignment = Alignment.Center) {
            // Without a logo the name appears inside the tile as well as below it, up to two
            // lines.
            if (channel.logo != null) {
                AsyncImage(
                    model = channel.logo, contentDescription = channel.name,
                    modifier = Modifier.fillMaxSize().alpha(if (dead) 0.35f else 1f),
                    contentScale = ContentScale.Fit
                )
            } else {
                Text(channel.name, color = TextPrimary, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            if (dead) {
                Box(
                    Modifier.align(Alignment.TopStart).clip(RoundedCornerShape(4.dp))
                        .background(Color(0xCC000000)).padding(horizontal = 5.dp, vertical = 1.dp)
                ) { Text("offline", color = Color(0xFFFF8A80), fontSize = 9.sp, fontWeight = FontWeight.Bold) }
            }
        }
        Spacer(Modifier.height(6.dp))
        // Dead channels get the dim colour here too, matching the 0.35 alpha used on their logo.
        Text(channel.name, color = if (dead) TextDim else TextPrimary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
