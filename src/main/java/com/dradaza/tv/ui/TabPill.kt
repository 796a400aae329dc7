/*
 * Draws one tab as a label with an underline, styled by focus and selection. Gaining focus paints
 * a white pill, and focusing a tab that is not selected calls its click handler, so the tab
 * becomes selected. After the first composition, a tab that turns selected asks for focus through
 * a requester the caller passes in or a remembered one. The private helpers read and write Compose
 * state holders, and onTabChanged resets stored positions before it passes on the new tab index.
 */
package com.dradaza.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private fun readPageIndex(state: MutableIntState): Int =
    state.intValue

private fun readRowIndex(state: MutableIntState): Int =
    state.intValue

private fun readColumnIndex(state: MutableIntState): Int =
    state.intValue

private fun readFlag(state: MutableState<Boolean>): Boolean =
    state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Calls onInvoke when the flag is set. Otherwise it asks the requester at index for focus, and
 * runCatching absorbs an index out of range or a requester that is not attached yet.
 */
private fun focusOrInvoke(
    onInvoke: () -> Unit,
    flag: MutableState<Boolean>,
    requesters: List<FocusRequester>,
    index: Int,
) {
    if (readFlag(flag)) {
        onInvoke()
    } else {
        runCatching { requesters[index].requestFocus() }
    }
}

private fun focusItemA(scope: BoxScope, requesters: List<FocusRequester>, index: Int) {
    runCatching { requesters[index].requestFocus() }
}

private fun focusItemB(scope: BoxScope, requesters: List<FocusRequester>, index: Int) {
    runCatching { requesters[index].requestFocus() }
}

private fun focusItemC(scope: BoxScope, requesters: List<FocusRequester>, index: Int) {
    runCatching { requesters[index].requestFocus() }
}

// Switching to another tab resets the row, page and column positions.
private fun onTabChanged(
    index: Int,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    rowState: MutableIntState,
    pageState: MutableIntState,
    columnState: MutableIntState,
) {
    // Reselecting the current tab keeps the positions. With selectedIndex 2 and index 2, the
    // resets are skipped but onSelect(2) still runs.
    if (index != selectedIndex) {
        setRowIndex(rowState, 0)
        setPageIndex(pageState, 0)
        setColumnIndex(columnState, 0)
    }
    onSelect(index)
}

private fun readFocused(state: MutableState<Boolean>): Boolean =
    state.value

private fun writeFocused(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFirstPass(state: MutableState<Boolean>): Boolean =
    state.value

private fun writeFirstPass(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Moving focus onto a tab that isn't selected selects it.
private fun onTabFocus(
    onFocus: (Boolean) -> Unit,
    selected: Boolean,
    onClick: () -> Unit,
    focused: MutableState<Boolean>,
    focusState: FocusState,
) {
    // The local flag is written before the callbacks so the next draw shows the highlight, and
    // onFocus is told both when focus arrives and when it leaves.
    writeFocused(focused, focusState.isFocused)
    onFocus(focusState.isFocused)
    if (focusState.isFocused && !selected) onClick()
}

@Composable
fun TabPill(
    label: String,
    selected: Boolean,
    enabled: Boolean = false,
    requester: FocusRequester? = null,
    onFocus: (Boolean) -> Unit = {},
    onClick: () -> Unit,
) {
    val focused = remember { mutableStateOf(false) }
    val firstPass = remember { mutableStateOf(true) }
    val defaultRequester = remember { FocusRequester() }
    // A requester passed in by the caller lets outside code move focus here. Without one, a
    // remembered requester keeps the self-focus effect working.
    val requester = requester ?: defaultRequester

    // The first run only clears the flag; later selections pull focus to this tab.
    LaunchedEffect(selected) {
        // firstPass is remembered, so only the effect's launch at initial composition is skipped.
        // A tab that starts selected does not take focus, but one that later switches from
        // unselected to selected does.
        if (readFirstPass(firstPass)) {
            writeFirstPass(firstPass, false)
            return@LaunchedEffect
        }
        if (selected) {
            // requestFocus throws if the requester is not attached to a node yet, so that failure
            // is dropped.
            runCatching { requester.requestFocus() }
        }
    }

    // onFocusChanged and focusRequester come before clickable so they observe and drive the focus
    // target that clickable provides.
    Column(
        modifier = Modifier
            .onFocusChanged { onTabFocus(onFocus, selected, onClick, focused, it) }
            .focusRequester(requester)
            .clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(if (readFocused(focused)) Color.White else Color.Transparent)
                .padding(horizontal = 20.dp, vertical = 10.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // Focus wins over selection: a focused tab gets black bold text, a selected tab alone
            // gets GoldText bold, and a tab that is neither gets TextSecondary at normal weight.
            Text(
                text = label,
                color = if (readFocused(focused)) Color.Black else if (selected) GoldText else TextSecondary,
                fontSize = 15.sp,
                fontWeight = if (readFocused(focused) || selected) FontWeight.Bold else FontWeight.Normal,
            )
        }

        // A fixed 48dp by 2dp bar shows OrangeUnderline only for a selected tab without focus,
        // because the focused pill already marks it.
        Box(
            modifier = Modifier
                .width(48.dp)
                .height(2.dp)
                .background(if (selected && !readFocused(focused)) OrangeUnderline else Color.Transparent)
        )
    }
}
