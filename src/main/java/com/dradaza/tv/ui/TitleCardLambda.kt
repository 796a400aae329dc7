package com.dradaza.tv.ui

import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import com.dradaza.tv.data.Api

// Recomposes PosterCard with the captured arguments.
class TitleCardLambda(
    private val title: Api.Title,
    private val onOpen: () -> Unit,
    private val modifier: Modifier,
    private val progress: Float?,
    private val progressText: String?,
    private val onFocus: () -> Unit,
    private val onRemove: (() -> Unit)?,
    private val label: String?,
    private val focusRequester: androidx.compose.ui.focus.FocusRequester?,
    private val nextFocusRequester: androidx.compose.ui.focus.FocusRequester?,
    private val width: androidx.compose.ui.unit.Dp,
    private val height: androidx.compose.ui.unit.Dp,
    private val focused: Boolean,
    private val onAction: (() -> Unit)?,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int,
) : (androidx.compose.runtime.Composer, Int) -> Unit {
    /**
     * Runs when Compose restarts this card's scope. The incoming flags are not read; the captured
     * ones are passed on instead.
     */
    override fun invoke(composer: androidx.compose.runtime.Composer, flags: Int) {
        val localTitle = title
        // Setting bit 0 of changed makes PosterCard run even if its arguments match the last pass.
        // changed1 and changed2 are passed through unaltered.
        PosterCard(
            title = localTitle,
            onOpen = onOpen,
            modifier = modifier,
            progress = progress,
            progressText = progressText,
            onFocus = onFocus,
            onRemove = onRemove,
            label = label,
            focusRequester = focusRequester,
            nextFocusRequester = nextFocusRequester,
            width = width,
            height = height,
            focused = focused,
            onAction = onAction,
            composer = composer,
            changed = updateChangedFlags(changed or 1),
            changed1 = changed1,
            changed2 = changed2,
        )
    }
}
