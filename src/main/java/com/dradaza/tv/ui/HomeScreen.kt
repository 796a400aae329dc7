package com.dradaza.tv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.dradaza.tv.state.Route

@Composable
fun HomeScreen(
    tab: Int,
    onTabChange: (Int) -> Unit,
    nav: (Route) -> Unit,
    onBack: () -> Unit = {},
    liveGroup: String = "All",
    onLiveGroupChange: (String) -> Unit = {},
    liveFocusUrl: String? = null,
    onChannelOpen: (String) -> Unit = {},
    onFocusConsumed: () -> Unit = {},
) {
    val context = LocalContext.current
    // The order of these labels fixes the tab indices. 4 (Live TV) and 5 (Sports) are matched by
    // number below, so reordering the labels breaks those branches.
    val labels = listOf("Recommend", "Movie", "TV Shows", "Anime", "Live TV", "Sports")
    // Per-screen focus ticks, bumped when DOWN is pressed on that screen's pill.
    val contentTick = remember { androidx.compose.runtime.mutableIntStateOf(0) }
    // Each tick only counts up. A screen reacts to a new value, not to any particular number.
    val sportsTick = remember { androidx.compose.runtime.mutableIntStateOf(0) }
    val liveTick = remember { androidx.compose.runtime.mutableIntStateOf(0) }
    // Whether one of the tab pills currently holds focus.
    val pillFocused = remember { androidx.compose.runtime.mutableStateOf(false) }
    // One FocusRequester per pill so focus can be handed back to the current tab's pill.
    val pillReqs = remember { List(labels.size) { FocusRequester() } }
    // The first Back press from the content hands focus to the current tab's pill, and the next
    // one calls onBack. getOrNull skips an out-of-range tab, and runCatching swallows a failed
    // focus request.
    BackHandler {
        // Back from the content returns focus to the current pill; from the pills it goes back.
        if (!pillFocused.value) {
            pillReqs.getOrNull(tab)?.let { runCatching { it.requestFocus() } }
        } else onBack()
    }
    Box(
        Modifier.fillMaxSize().background(Bg)
    ) {
        val pillH = 100.dp
        // Any tab other than 4 or 5, including an out-of-range one, falls through to ContentTab.
        when (tab) {
            // The top padding keeps this screen's content below the top bar and the pill row.
            4 -> Box(Modifier.fillMaxSize().padding(top = pillH)) {
                LiveTvScreen(
                    nav = nav, focusAll = liveTick.intValue,
                    onRetry = { pillReqs.getOrNull(tab)?.let { runCatching { it.requestFocus() } } },
                    selectedGroup = liveGroup, onGroupSelected = onLiveGroupChange,
                    focusUrl = liveFocusUrl, onChannelSelected = onChannelOpen, onFocusConsumed = onFocusConsumed,
                )
            }
            5 -> Box(Modifier.fillMaxSize().padding(top = pillH)) {
                SportsScreen(
                    nav = nav, focusAll = sportsTick.intValue,
                    onFocusTab = { pillReqs.getOrNull(tab)?.let { runCatching { it.requestFocus() } } },
                )
            }
            else -> {
            // Tabs 0 to 3 share contentTick, so a tick bumped on one content tab is still seen
            // after switching to another. restorePending is set before navigating to the detail
            // screen.
            ContentTab(
                tab = tab,
                topInset = pillH,
                focusTick = contentTick.intValue,
                onRowSeeAll = { nav(Route.RowList(it.id, it.title)) },
                onEnterRow = { pillReqs.getOrNull(tab)?.let { runCatching { it.requestFocus() } } },
                onOpenDetail = {
                    HomeData.restorePending = true
                    nav(Route.Detail(it.id, it.type))
                },
                tabFr = pillReqs.getOrNull(tab),
            )
            }
        }
        // Top scrim fading from the background to transparent behind the top bar and pills.
        Box(
            Modifier.fillMaxWidth().height(112.dp).background(
                Brush.verticalGradient(
                    0f to Bg.copy(alpha = 0.92f),
                    0.6f to Bg.copy(alpha = 0.5f),
                    1f to Color.Transparent,
                ),
            )
        )
        // Drawn last so the top bar and pills sit above both the content and the scrim.
        Column(Modifier.fillMaxWidth()) {
            TopBar(
                onSearch = { nav(Route.Search) },
                onFilter = { nav(Route.Filter) },
                onHistory = { nav(Route.Library("history")) },
                onWatchlist = { nav(Route.Library("watchlist")) },
            )
            Row(
                Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, top = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Index i lines up with pillReqs, which is sized from labels.
                labels.forEachIndexed { i, label ->
                    Box(when (i) {
                        // DOWN on a content pill bumps the content tab's focus tick and is consumed.
                        0, 1, 2, 3 -> Modifier.onKeyEvent { e ->
                            if (e.type == KeyEventType.KeyDown && e.key == Key.DirectionDown) {
                                // Consuming DOWN stops default focus search, so the content screen
                                // takes focus in reaction to the tick.
                                contentTick.intValue++
                                true
                            } else false
                        }
                        4 -> Modifier.onKeyEvent { e ->
                            if (e.type == KeyEventType.KeyDown && e.key == Key.DirectionDown) {
                                liveTick.intValue = (liveTick.intValue + 1)
                                true
                            } else false
                        }
                        5 -> Modifier.onKeyEvent { e ->
                            if (e.type == KeyEventType.KeyDown && e.key == Key.DirectionDown) {
                                sportsTick.intValue = (sportsTick.intValue + 1)
                                true
                            } else false
                        }
                        else -> Modifier
                    }) {
                        // A pill is passed as enabled exactly when it is selected. Its focus
                        // callback keeps pillFocused current for the Back handling above.
                        TabPill(label, i == tab, enabled = i == tab, pillReqs[i], { pillFocused.value = it }) {
                    if (i == tab) {
                        // Re-selecting the current tab nudges its screen to take focus.
                        when (i) {
                            // Tabs 4 and 5 have their own ticks, and every other tab shares
                            // contentTick.
                            4 -> liveTick.intValue++
                            5 -> sportsTick.intValue++
                            else -> contentTick.intValue++
                        }
                    } else onTabChange(i)
                        }
                    }
                }
            }
        }
    }
}
