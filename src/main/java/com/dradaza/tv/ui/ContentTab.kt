/*
 * Builds one tab of the TV home screen: a hero stage for the focused title, with a single-row-tall
 * vertical list of content rows below it. The hero list comes from the tab's first row, and a
 * focused card replaces the hero and moves `focusedRow`. Vertical scrolling is driven only from
 * `focusedRow`, because focus-driven bring-into-view is switched off for the list itself.
 * Increments of `focusTick` pull focus into row 0, and a pending restore scrolls back to the row
 * whose id matches `HomeData.lastFocusRowId`.
 */
package com.dradaza.tv.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.gestures.BringIntoViewSpec
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dradaza.tv.data.Api
import com.dradaza.tv.state.Store
import kotlinx.coroutines.delay

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ContentTab(
    tab: Int,
    topInset: Dp = 0.dp,
    focusTick: Int = 0,
    onRowSeeAll: (HomeData.Def) -> Unit = {},
    onEnterRow: () -> Unit = {},
    onOpenDetail: (Api.Title) -> Unit,
    tabFr: FocusRequester? = null
) {
    // Every remembered value keyed on `tab` is recreated on a tab change, so scroll position,
    // focused row, hero and row maps start fresh.
    val listState = remember(tab) { LazyListState() }
    val ctx = LocalContext.current
    val defs = remember(tab) { HomeData.specs(tab) }
    val scope = rememberCoroutineScope()
    var focusedRow by remember(tab) { mutableIntStateOf(0) }
    var hero by remember(tab) { mutableStateOf<List<Api.Title>>(emptyList()) }
    var heroTitle by remember(tab) { mutableStateOf<Api.Title?>(null) }
    val rowTitles = remember(tab) { mutableStateMapOf<Int, List<Api.Title>>() }
    // Shared by all rows of this tab through the `map` argument of `LazyRowDef`.
    val usedByRow = remember(tab) { mutableStateMapOf<Int, List<Api.Title>>() }

    // Hero list comes from the first row (memo, then cache/network); falls back to trending movies.
    LaunchedEffect(tab) {
        val def = defs.firstOrNull()
        // Tries the memo first; on a miss it loads through `Store` with `def.load(1)` as the
        // loader, memoizing only non-empty results, and any thrown failure becomes an empty list.
        val next = if (def == null) emptyList() else HomeData.memoRow(def.id) ?: runCatching {
            Store.loadRowCached(ctx, def.id) { def.load(1) }.also {
                if (it.isNotEmpty()) HomeData.memoPut(def.id, it)
            }
        }.getOrNull() ?: emptyList()
        // An empty result keeps an already filled hero and only falls back to trending movies when
        // nothing is shown yet.
        if (next.isNotEmpty()) hero = next
        else if (hero.isEmpty()) hero = Api.trending("movie")
    }

    LaunchedEffect(tab, hero) {
        // Restarts whenever `hero` gets a new list, prefetching with a count argument of 4.
        if (hero.isNotEmpty()) Api.prefetchBatch(ctx, hero, 4)
    }

    val rowFrs = remember(tab) { mutableMapOf<Int, FocusRequester>() }
    // Creates one requester per row index on first use and reuses it afterwards, so `upTo` links
    // and `enterRow` target the same objects the rows attach.
    fun rowFr(i: Int) = rowFrs.getOrPut(i) { FocusRequester() }

    // Reassigned on each recomposition; a failing `requestFocus` is swallowed by `runCatching`.
    HomeData.enterRow = { runCatching { rowFr(0).requestFocus() } }

    // Computed once per tab; it is -1 when no restore is pending or no row id matches.
    val restoreIdx = remember(tab) {
        if (HomeData.restorePending) defs.indexOfFirst { it.id == HomeData.lastFocusRowId } else -1
    }
    LaunchedEffect(tab, restoreIdx) {
        if (restoreIdx >= 0) {
            // The short wait gives the list a chance to lay out before jumping.
            delay(50)
            runCatching { listState.scrollToItem(restoreIdx) }
        }
    }

    // Starts at the current tick, so the first composition does not steal focus.
    var lastTick by remember(tab) { mutableIntStateOf(focusTick) }
    var enteredContent by remember(tab) { mutableStateOf(false) }
    // A new focus tick moves focus into the first row, retrying until its requester is attached.
    LaunchedEffect(focusTick) {
        // A tick that is not newer only resynchronizes `lastTick`.
        if (focusTick <= lastTick) {
            lastTick = focusTick
            return@LaunchedEffect
        }
        enteredContent = true
        // Row 0's requester may not be attached yet, so failing calls are retried up to 80 times
        // 50 ms apart, about 4 seconds.
        repeat(80) {
            if (runCatching { rowFr(0).requestFocus() }.isSuccess) return@LaunchedEffect
            delay(50)
        }
        lastTick = focusTick
    }

    val defaultBiv = LocalBringIntoViewSpec.current
    // Focus changes must not scroll the list by themselves; scrolling follows focusedRow.
    val noScrollBiv = remember {
        object : BringIntoViewSpec {
            override fun calculateScrollDistance(offset: Float, size: Float, containerSize: Float): Float = 0f
        }
    }

    // A new `focusedRow` cancels the previous effect, so during fast moves inside 30 ms only the
    // last row is scrolled to.
    LaunchedEffect(focusedRow) {
        delay(30)
        runCatching { listState.animateScrollToItem(focusedRow) }
    }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // At `maxHeight` 540dp the card height is 156.6dp, inside the range; at 360dp, 104.4dp is
        // raised to 112dp.
        val cardH = (maxHeight * 0.29f).coerceIn(112.dp, 190.dp)
        val cardW = cardH * 0.76f
        val headerH = 36.dp
        val gap = 22.dp
        // With `cardH` 156.6dp, `rowH` is 250.6dp, the stride is 252.6dp, `listTop` is 287.4dp and
        // `heroBottom` is 401.7dp.
        val rowH = headerH + cardH + gap + headerH
        val rowStride = rowH + 2.dp
        val listTop = maxHeight - rowStride
        val heroBottom = listTop + headerH + cardH / 2
        // The focused card's title wins over the first hero entry.
        val shown = heroTitle ?: hero.firstOrNull()
        Box(Modifier.fillMaxSize()) {
            HeroStage(shown, heroBottom, topInset)
            Column(Modifier.fillMaxSize()) {
                Spacer(Modifier.height(listTop))
                // The outer provider zeroes vertical bring-into-view, and the inner one restores
                // the default so focus can still scroll within a row.
                CompositionLocalProvider(LocalBringIntoViewSpec provides noScrollBiv) {
                    LazyColumn(
                        state = listState,
                        modifier = Modifier.fillMaxWidth().height(rowStride)
                    ) {
                        itemsIndexed(defs, key = { _, d -> d.id }) { idx, def ->
                            CompositionLocalProvider(LocalBringIntoViewSpec provides defaultBiv) {
                                // Row 0 moves up to the tab requester and every other row to the
                                // previous row's requester; focusing a card updates the hero and
                                // the scroll target.
                                LazyRowDef(
                                    def = def,
                                    index = idx,
                                    cardW = cardW,
                                    cardH = cardH,
                                    firstFocus = rowFr(idx),
                                    upTo = if (idx == 0) tabFr else rowFr(idx - 1),
                                    map = usedByRow,
                                    onFocusTitle = { t ->
                                        heroTitle = t
                                        focusedRow = idx
                                    },
                                    onOpen = onOpenDetail,
                                    onSeenAll = { onRowSeeAll(def) }
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
