/*
 * Builds the rows of posters and the full list behind them. A header, a LazyRow of posters from
 * PosterRowItemContent and an optional See all card make up one horizontal row. RowListScreen
 * shows the full list as a grid. It keeps items, page and done per id, and a LaunchedEffect keyed
 * on those values and on nearEnd loads one page at a time until a page adds nothing new. EndShake
 * is a separate wrapper for a row's last item: it takes RIGHT key presses and plays a short
 * sideways shake instead of moving focus.
 */
package com.dradaza.tv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dradaza.tv.data.Api
import com.dradaza.tv.state.Store
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Title line above a row; rows start 20dp in, like this text.
@Composable
fun RowHeader(title: String) {
    // The fixed 36dp height, one line and an ellipsis keep every header the same height, however
    // long the title.
    Text(title, color = TextPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold, maxLines = 1,
        overflow = TextOverflow.Ellipsis, modifier = Modifier.height(36.dp).padding(start = 20.dp, top = 8.dp))
}

// One horizontal row of posters, with an optional See all card after the last one.
@Composable
fun PosterRow(
    items: List<Api.Title>,
    onOpen: (Api.Title) -> Unit,
    onSeeAll: (() -> Unit)? = null,
    badge: String? = null,
    focusRequester: FocusRequester? = null,
    upFocus: FocusRequester? = null,
    onFocusTitle: (Api.Title) -> Unit = {},
    endGuard: Boolean = true,
    cardWidth: Dp = 140.dp,
    cardHeight: Dp = 184.dp,
    state: LazyListState = rememberLazyListState(),
    itemFocus: ((Int) -> FocusRequester?)? = null,
    onIndexFocused: ((Int) -> Unit)? = null,
    showDate: Boolean = false,
    onLongPress: ((Api.Title) -> Unit)? = null,
    showTitle: Boolean = true,
) {
    // The 20dp start padding lines the first poster up with the RowHeader text; the end padding
    // leaves the same gap after the last card.
    LazyRow(
        state = state,
        contentPadding = PaddingValues(start = 20.dp, end = 20.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // One item renderer is built from all of the row's inputs, and each poster slot calls it
        // with its item scope and index.
        val content = PosterRowItemContent(items, items, endGuard, itemFocus, focusRequester, onLongPress, onOpen,
            onFocusTitle, onIndexFocused, badge, upFocus, cardWidth, cardHeight, showDate, showTitle)
        // There is one slot per title, so i runs from 0 to items.size - 1.
        items(items.size, contentType = PosterRowItemType(items)) { i -> content(this, i) }
        // The card only appears when onSeeAll is given; with no items it is the row's only entry.
        if (onSeeAll != null) item { SeeAllItemContent(onSeeAll)(this) }
    }
}

// The card after a row's last poster that opens the row's full list.
@Composable
fun SeeAllCard(onClick: () -> Unit, width: Dp = 140.dp, height: Dp = 184.dp) {
    // While focused, the card has a white fill and black text; otherwise it has a Surface fill and
    // GoldText.
    ZoomCell(width, height, onClick = onClick) { focused ->
        Box(Modifier.matchParentSize().clip(RoundedCornerShape(8.dp)).background(if (focused) Color.White else Surface),
            contentAlignment = Alignment.Center) {
            Text("See all  ›", color = if (focused) Color.Black else GoldText, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        }
    }
}

// Wraps the last item of a row: RIGHT on it goes nowhere, so it is consumed and the item shakes.
@Composable
fun EndShake(content: @Composable () -> Unit) {
    // Holds the current horizontal offset in pixels, remembered so it lasts across recompositions.
    val shake = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    // A preview handler sees the key before the content does, so returning true stops focus from
    // moving. Key-up events and every other key return false and pass through.
    Box(Modifier.graphicsLayer { translationX = shake.value }.onPreviewKeyEvent { e ->
        if (e.type == KeyEventType.KeyDown && e.key == Key.DirectionRight) {
            // Each animateTo suspends until it ends, so the offsets play in order (14, -10, 6, 0)
            // at 55 ms each, about 220 ms in all. Pressing again starts a new animateTo, which
            // cancels the one running.
            scope.launch { listOf(14f, -10f, 6f, 0f).forEach { shake.animateTo(it, tween(55)) } }
            true
        } else false
    }) { content() }
}

// See all: the row's titles (HomeData.byId(id)) in a grid, loading the next page near the end.
@Composable
fun RowListScreen(id: String, title: String, onBack: () -> Unit, onOpen: (Api.Title) -> Unit) {
    val ctx = LocalContext.current
    // If HomeData.byId has no row for this id, def is null, so done starts true and the empty
    // state shows without any load.
    val def = remember(id) { HomeData.byId(id) }
    // Keying on id resets the list and page count when the screen opens another row.
    var items by remember(id) { mutableStateOf<List<Api.Title>>(emptyList()) }
    var page by remember(id) { mutableIntStateOf(0) }
    // Set once a page brings nothing new; loaders that ignore the page end here.
    var done by remember(id) { mutableStateOf(def == null) }
    val gridState = rememberLazyGridState()
    val firstFocus = remember { FocusRequester() }
    // Only recomputes when the layout changes, and only notifies when the result flips. With 40
    // items loaded and index 28 last visible, 28 >= 40 - 12 gives true. An empty grid gives -1 >=
    // -12, which is also true.
    val nearEnd by remember { derivedStateOf {
        (gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1) >= gridState.layoutInfo.totalItemsCount - 12 } }
    BackHandler(onBack = onBack)
    // Page and done are keys, so each finished load restarts the effect. While the grid stays near
    // its end, pages load one after another until it fills past the threshold.
    LaunchedEffect(id, nearEnd, page, done) {
        // Page 0 loads whatever the scroll position is; later pages wait for nearEnd.
        if (def == null || done || (page > 0 && !nearEnd)) return@LaunchedEffect
        // On the first run, page is 0, so next asks for page 1.
        val next = page + 1
        // Page 1 is the row as Home shows it (today's cache); later pages come from the row's loader.
        val more = runCatching { if (next == 1) Store.loadRowCached(ctx, def.id) { def.load(1) } else def.load(next) }
            .getOrDefault(emptyList())
        // Titles are matched on type and id together, so a movie and a show that share an id both
        // stay.
        val seen = items.map { "${it.type}:${it.id}" }.toSet()
        // distinctBy also drops repeats within the same page.
        val fresh = more.filter { "${it.type}:${it.id}" !in seen }.distinctBy { "${it.type}:${it.id}" }
        // A failed load is turned into an empty list by runCatching, so it ends paging just like
        // an empty page.
        if (fresh.isEmpty()) done = true else items = items + fresh
        // The 100 ms wait gives the grid time to compose item 0 and attach firstFocus. If the
        // request still fails, runCatching drops the failure.
        if (next == 1 && fresh.isNotEmpty()) { delay(100); runCatching { firstFocus.requestFocus() } }
        // Set last, after items, so the restarted effect sees the new list when it builds seen.
        page = next
    }
    Column(Modifier.fillMaxSize().background(Bg)) {
        Text(title, color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(start = 20.dp, top = 16.dp))
        // While the first page is loading, items is empty but done is false, so the empty grid
        // shows instead of this message.
        if (items.isEmpty() && done) {
            EmptyState("No More Data", "Nothing to show in this row right now")
        } else {
            // GridCells.Adaptive(150.dp) fits as many columns of at least 150dp as the width
            // allows.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(150.dp),
                state = gridState,
                contentPadding = PaddingValues(start = 20.dp, top = 16.dp, end = 20.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                val content = RowItemContent(items, onOpen)
                // Only item 0 gets firstFocus, which the first load focuses.
                items(items.size) { i ->
                    Box(if (i == 0) Modifier.focusRequester(firstFocus) else Modifier) { content.invoke(this@items, i) }
                }
            }
        }
    }
}
