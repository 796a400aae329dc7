package com.dradaza.tv.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.BringIntoViewSpec
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dradaza.tv.data.Api
import com.dradaza.tv.state.Store

/*
 * LazyRowDef lays out one horizontal row of titles, restores focus to the last focused title,
 * loads the row's data and shows placeholders while it waits.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun LazyRowDef(
    def: HomeData.Def,
    index: Int,
    map: SnapshotStateMap<Int, List<Api.Title>>,
    onOpen: (Api.Title) -> Unit,
    onSeenAll: () -> Unit,
    showDate: Boolean = false,
    onLoaded: (List<Api.Title>) -> Unit = {},
    firstFocus: FocusRequester? = null,
    upTo: FocusRequester? = null,
    onFocusTitle: (Api.Title) -> Unit = {},
    onRowFocus: () -> Unit = {},
    cardW: Dp = 140.dp,
    cardH: Dp = 184.dp,
    spec: BringIntoViewSpec? = null
) {
    val ctx = LocalContext.current
    // scroll position, row data and focus requesters are reset whenever the row id changes
    val rowState = remember(def.id) { LazyListState() }
    // cached rows paint immediately instead of waiting for the LaunchedEffect
    val raw = remember(def.id) { mutableStateOf(HomeData.memoRow(def.id)) }
    // one focus requester per card position of this row
    val ownFrs = remember(def.id) { mutableMapOf<Int, FocusRequester>() }
    val rowFirstFocus = firstFocus
    // Read once per row id, so later changes to HomeData.restorePending do not re-run the restore
    // for a row that is already composed.
    val pendingRestore = remember(def.id) { HomeData.restorePending }
    // restore focus to the remembered title once this row's data is in
    androidx.compose.runtime.LaunchedEffect(rowList(raw)?.size, pendingRestore) {
        rowList(raw)?.let { l ->
            if (pendingRestore && HomeData.lastFocusRowId == def.id) {
                // If the remembered title is no longer in this row, i is -1, nothing is restored
                // and restorePending stays true.
                val i = l.indexOfFirst { t -> t.id == HomeData.lastFocusTitleId }
                if (i >= 0) {
                    // A failed scroll is ignored; the focus attempts still run.
                    kotlin.runCatching { rowState.scrollToItem(i) }
                    // give the scroll a moment before requesting focus
                    kotlinx.coroutines.delay(40)
                    // Tries for up to 40 × 50 ms (about 2 s) because the card at i may not be
                    // composed yet; a failed requestFocus is swallowed and retried.
                    repeat(40) {
                        if (kotlin.runCatching { frFor(rowFirstFocus, ownFrs, i).requestFocus() }.isSuccess) {
                            // clear the pending restore only once focus has landed
                            HomeData.restorePending = false
                            return@LaunchedEffect
                        }
                        kotlinx.coroutines.delay(50)
                    }
                }
            }
        }
    }
    androidx.compose.runtime.LaunchedEffect(def.id) {
        // Loads only when no memoised list exists for this row id.
        if (rowList(raw) == null) setRowList(raw, Store.loadRowCached(ctx, def.id) { def.load(1) })
    }
    // dedupe: skip anything an earlier section already synced, so the same film doesn't
    // appear twice on HOME; never empty out a row (fall back to its raw list)
    val seen = map.filterKeys { it < index }.values.flatten().map { "${it.type}:${it.id}" }.toSet()
    val rawNow = rowList(raw)
    val shown = remember(rawNow, seen) {
        rawNow?.let { r -> val d = r.filter { "${it.type}:${it.id}" !in seen }; if (d.isEmpty()) r else d }
    }
    // "new_theatres" always shows its full list
    val list = if (def.id == "new_theatres") rawNow else shown
    // Stores the deduped list, not the raw one, so later rows dedupe against what is actually
    // shown and memoRow returns this filtered list next time.
    androidx.compose.runtime.LaunchedEffect(list) { list?.let { map[index] = it; HomeData.memoPut(def.id, it); onLoaded(it) } }
    if (list == null) {
        Column {
            RowHeader(def.title)
            Row(Modifier.fillMaxWidth().padding(start = 20.dp)) {
                // Seven placeholder cards the same width as real cards, shown while the row loads.
                repeat(7) {
                    Box(Modifier.padding(end = 14.dp).width(cardW).height(cardH + 26.dp)
                        .clip(RoundedCornerShape(8.dp)).background(Surface.copy(alpha = 0.45f)))
                }
            }
        }
        return
    }
    // A loaded but empty row renders nothing, not even its header.
    if (list.isEmpty()) return
    Column {
        RowHeader(def.title)
        androidx.compose.runtime.CompositionLocalProvider(
            // fall back to the ambient BringIntoViewSpec when none is given
            androidx.compose.foundation.gestures.LocalBringIntoViewSpec provides (spec ?: androidx.compose.foundation.gestures.LocalBringIntoViewSpec.current)
        ) {
        PosterRow(
            list, onOpen, onSeenAll, null,
            firstFocus, upTo, onFocusTitle, false, cardW, cardH, rowState,
            { i -> frFor(rowFirstFocus, ownFrs, i) },
            { i -> HomeData.rememberFocus(def.id, list.getOrNull(i)?.id ?: -1); onRowFocus() },
            showDate,
            // only the "upcoming3" row gets a watchlist toggle on its posters
            if (def.id == "upcoming3") ({ t: Api.Title -> Store.toggle(ctx, "watchlist", t); android.widget.Toast.makeText(ctx, "${t.name} — Watchlist update", android.widget.Toast.LENGTH_SHORT).show() }) else null
        )
        }
    }
}
