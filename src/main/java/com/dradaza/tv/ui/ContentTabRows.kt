/*
 * Renders one LazyRowDef per row definition in a fixed-height vertical list. Each row's callbacks
 * write to state owned by the caller: the hero title, the focused row index and the map of titles
 * used by each row. Focus requesters are looked up by row position.
 */
package com.dradaza.tv.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.gestures.BringIntoViewSpec
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dradaza.tv.data.Api

/** Lazy column of content rows; only the first row gets the tab bar's focus requester. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ContentTabRows(
    bandH: Dp,
    headerH: Dp,
    listState: LazyListState,
    defs: List<HomeData.Def>,
    rowFrs: Map<Int, FocusRequester>,
    tabFr: FocusRequester,
    usedByRow: SnapshotStateMap<Int, List<Api.Title>>,
    onOpenDetail: (Api.Title) -> Unit,
    onRowSeeAll: (HomeData.Def) -> Unit,
    heroTitleState: MutableState<Api.Title?>,
    focusedRowState: MutableIntState,
    cardW: Dp,
    cardH: Dp,
    defaultBiv: BringIntoViewSpec,
) {
    // The height is fixed at bandH. The bottom padding of headerH plus 10dp (for example, 58dp
    // when headerH is 48dp) lets the last row scroll that far past the end.
    LazyColumn(
        modifier = Modifier
            .fillMaxWidth()
            .height(bandH),
        state = listState,
        contentPadding = PaddingValues(bottom = headerH + 10.dp)
    ) {
        // The position idx is the key into rowFrs and is also the value stored in focusedRowState,
        // so both follow the order of defs.
        itemsIndexed(defs) { idx, def ->
            val rowFr = rowFrs.rowFocusRequester(idx)
            val tabLink = if (idx == 0) tabFr else null
            // Only the row whose id matches this literal shows dates on its cards.
            val isUpcoming = def.id == "upcoming3"
            LazyRowDef(
                def = def,
                index = idx,
                map = usedByRow,
                onOpen = onOpenDetail,
                onSeenAll = { onRowSeeAll(def) },
                showDate = isUpcoming,
                onLoaded = { titles ->
                    if (idx == 0 && heroTitleState.value == null) {
                        // This seeds the hero once, from row 0's first load, while the hero is
                        // still null. An empty result leaves it null, and onFocusTitle overwrites
                        // it later.
                        heroTitleState.value = titles.firstOrNull()
                    }
                },
                firstFocus = rowFr,
                upTo = tabLink,
                onFocusTitle = { heroTitleState.value = it },
                onRowFocus = { focusedRowState.intValue = idx },
                cardW = cardW,
                cardH = cardH,
                spec = defaultBiv,
            )
        }
    }
}

/**
 * An index missing from the map gets a new requester on every call, and that requester is not
 * stored in the map.
 */
private fun Map<Int, FocusRequester>.rowFocusRequester(idx: Int): FocusRequester = this[idx] ?: FocusRequester()
