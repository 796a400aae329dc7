/*
 * Stores every argument of one PosterCard call so the card can be drawn again by calling the
 * object with no arguments. Each value is passed on exactly as captured. Nullable ones such as
 * onRemove, badge, both focus requesters and onLongPress stay null when they were given as null.
 */
package com.dradaza.tv.ui

import androidx.compose.runtime.Composable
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
    private val badge: String?,
    private val focusRequester: androidx.compose.ui.focus.FocusRequester?,
    private val upRequester: androidx.compose.ui.focus.FocusRequester?,
    private val width: androidx.compose.ui.unit.Dp,
    private val height: androidx.compose.ui.unit.Dp,
    private val showDate: Boolean,
    private val onLongPress: (() -> Unit)?,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int,
) {
    /**
     * Draws the card again with the captured arguments; the changed values are not read.
     */
    @Composable
    operator fun invoke() {
        // The captured onFocus callback goes to PosterCard's onFocusChange parameter, so the two
        // names differ; keep that in mind when renaming either side.
        PosterCard(
            title = title,
            onOpen = onOpen,
            modifier = modifier,
            progress = progress,
            progressText = progressText,
            onFocusChange = onFocus,
            onRemove = onRemove,
            badge = badge,
            focusRequester = focusRequester,
            upRequester = upRequester,
            width = width,
            height = height,
            showDate = showDate,
            onLongPress = onLongPress,
        )
    }
}
