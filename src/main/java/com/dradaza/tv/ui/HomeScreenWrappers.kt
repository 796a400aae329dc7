package com.dradaza.tv.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.gestures.BringIntoViewSpec
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.Dp
import com.dradaza.tv.data.Api
import com.dradaza.tv.state.Route

// Small state getters and setters, plus wrapper composables that forward their arguments
// to the screen, row and tab composables.

private fun rowListValues(state: MutableState<List<Api.Title>>): List<Api.Title> = state.value

private fun rowListFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setRowListFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun setRowIndex(state: MutableIntState, index: Int) {
    // Writes through intValue, so the Int is never boxed. Composables reading this state may
    // recompose after the write.
    state.intValue = index
}

internal fun setPageIndex(state: MutableIntState, index: Int) {
    state.intValue = index
}

internal fun setHomeIndex3(state: MutableIntState, index: Int) {
    state.intValue = index
}

internal fun setContentIndex(state: MutableIntState, index: Int) {
    state.intValue = index
}

private fun setContentTitles(state: MutableState<List<Api.Title>>, titles: List<Api.Title>) {
    state.value = titles
}

/**
 * A null title is accepted and stored as-is.
 */
internal fun setContentTitle(state: MutableState<Api.Title?>, title: Api.Title?) {
    state.value = title
}

internal fun setColumnIndex(state: MutableIntState, index: Int) {
    state.intValue = index
}

internal fun setRowList(state: MutableState<List<Api.Title>?>, titles: List<Api.Title>) {
    state.value = titles
}

private fun setRowListTitles(state: MutableState<List<Api.Title>>, titles: List<Api.Title>) {
    state.value = titles
}

@Composable
private fun homeScreenWrapper(
    tab: Int,
    onTabChange: (Int) -> Unit,
    nav: (Route) -> Unit,
    onBack: () -> Unit,
    liveGroup: String,
    onLiveGroupChange: (String) -> Unit,
    liveFocusUrl: String,
    onChannelOpen: (String) -> Unit,
    onFocusConsumed: () -> Unit
) {
    // liveGroup and liveFocusUrl are both String, and onLiveGroupChange and onChannelOpen share a
    // type, so this order must stay in step with HomeScreen's parameter order.
    HomeScreen(tab, onTabChange, nav, onBack, liveGroup, onLiveGroupChange, liveFocusUrl, onChannelOpen, onFocusConsumed)
}

@Composable
private fun heroStageWrapper(title: Api.Title, height: Dp, topPadding: Dp) {
    HeroStage(title, height, topPadding)
}

@Composable
private fun tabPillWrapper(label: String, selected: Boolean, enabled: Boolean, requester: FocusRequester, onFocusChange: (Boolean) -> Unit, onClick: () -> Unit) {
    TabPill(label, selected, enabled, requester, onFocusChange, onClick)
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun lazyRowDefWrapper(
    def: HomeData.Def,
    index: Int,
    map: SnapshotStateMap<Int, List<Api.Title>>,
    onOpen: (Api.Title) -> Unit,
    onSeenAll: () -> Unit,
    showDate: Boolean,
    onLoaded: (List<Api.Title>) -> Unit,
    firstFocus: FocusRequester,
    upTo: FocusRequester,
    onFocusTitle: (Api.Title?) -> Unit,
    onRowFocus: () -> Unit,
    cardW: Dp,
    cardH: Dp,
    spec: BringIntoViewSpec
) {
    // Arguments pass by position. cardW and cardH are both Dp, and firstFocus and upTo are both
    // FocusRequester, so changing LazyRowDef's parameter order would swap them with no compile error.
    LazyRowDef(def, index, map, onOpen, onSeenAll, showDate, onLoaded, firstFocus, upTo, onFocusTitle, onRowFocus, cardW, cardH, spec)
}

@Composable
private fun rowListScreenWrapper(id: String, title: String, onBack: () -> Unit, onOpen: (Api.Title) -> Unit) {
    // id and title share a type, so keep this order matched to RowListScreen's parameters.
    RowListScreen(id, title, onBack, onOpen)
}

@Composable
private fun contentTabWrapper(tab: Int, topInset: Dp, focusTick: Int, onRowSeeAll: (HomeData.Def) -> Unit, onEnterRow: () -> Unit, onOpenDetail: (Api.Title) -> Unit, tabFr: FocusRequester) {
    ContentTab(tab, topInset, focusTick, onRowSeeAll, onEnterRow, onOpenDetail, tabFr)
}
