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
    selectedIndex: Int,
    onTabChange: (Int) -> Unit,
    onTitleSelect: (Route) -> Unit,
    onRefresh: () -> Unit,
    title: String,
    onRowSelect: (String) -> Unit,
    subtitle: String,
    onItemSelect: (String) -> Unit,
    onSearch: () -> Unit
) {
    // title and subtitle are both String, and onRowSelect and onItemSelect share a type, so this
    // order must stay in step with HomeScreen's parameter order.
    HomeScreen(selectedIndex, onTabChange, onTitleSelect, onRefresh, title, onRowSelect, subtitle, onItemSelect, onSearch)
}

@Composable
private fun heroStageWrapper(title: Api.Title, height: Dp, topPadding: Dp) {
    HeroStage(title, height, topPadding)
}

@Composable
private fun tabPillWrapper(label: String, selected: Boolean, focused: Boolean, requester: FocusRequester, onFocusChange: (Boolean) -> Unit, onClick: () -> Unit) {
    TabPill(label, selected, focused, requester, onFocusChange, onClick)
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun lazyRowDefWrapper(
    def: HomeData.Def,
    index: Int,
    map: SnapshotStateMap<Int, List<Api.Title>>,
    onTitleClick: (Api.Title) -> Unit,
    onRowEnd: () -> Unit,
    focused: Boolean,
    onFocus: (List<Api.Title>) -> Unit,
    requester: FocusRequester,
    nextRequester: FocusRequester,
    onItemFocus: (Api.Title?) -> Unit,
    onLoadMore: () -> Unit,
    startPadding: Dp,
    endPadding: Dp,
    spec: BringIntoViewSpec
) {
    // Arguments pass by position. startPadding and endPadding are both Dp, and requester and
    // nextRequester are both FocusRequester, so changing LazyRowDef's parameter order would swap
    // them with no compile error.
    LazyRowDef(def, index, map, onTitleClick, onRowEnd, focused, onFocus, requester, nextRequester, onItemFocus, onLoadMore, startPadding, endPadding, spec)
}

@Composable
private fun rowListScreenWrapper(title: String, subtitle: String, onBack: () -> Unit, onTitleClick: (Api.Title) -> Unit) {
    // title and subtitle share a type, so keep this order matched to RowListScreen's parameters.
    RowListScreen(title, subtitle, onBack, onTitleClick)
}

@Composable
private fun contentTabWrapper(tab: Int, fraction: Dp, itemCount: Int, onTabSelected: (HomeData.Def) -> Unit, onRetry: () -> Unit, onItemClick: (Api.Title) -> Unit, requester: FocusRequester) {
    ContentTab(tab, fraction, itemCount, onTabSelected, onRetry, onItemClick, requester)
}
