/*
 * Draws one clickable suggestion row in a lazy list, showing a title's name with a rounded
 * highlight while the row is focused. Only the row at index 0 attaches suggFr, so that requester
 * can move focus to the first suggestion. Key events are previewed by GridKeyHandler with gridFr
 * before the clickable handles them. A click goes to TitleClickListener, which receives the title,
 * the keyboard controller, the input method manager and imeVisible.
 */
package com.dradaza.tv.ui

import android.content.Context
import android.view.inputmethod.InputMethodManager
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dradaza.tv.data.Api

/** One row of the search suggestion list; the first row takes [suggFr]. */
private class SuggestionTitleItem(
    private val items: List<Api.Title>,
    private val suggFr: FocusRequester,
    private val kb: SoftwareKeyboardController?,
    private val ctx: Context,
    private val imm: InputMethodManager?,
    private val onOpenDetail: (Api.Title) -> Unit,
    private val gridFr: FocusRequester,
    private val imeVisible: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be a valid position in items, or the lookup throws.
        val t = items[index]
        // Remembered per row and starting false, this flag drives both the background and the text
        // colour.
        val focused = remember { mutableStateOf(false) }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .then(if (index == 0) Modifier.focusRequester(suggFr) else Modifier)
                .onFocusChanged { focused.value = it.isFocused }
                .onPreviewKeyEvent(GridKeyHandler(scope, gridFr))
                .clickable(
                    onClick = TitleClickListener(
                        onOpenDetail = onOpenDetail,
                        title = t,
                        imeVisible = imeVisible,
                        keyboard = kb,
                        context = ctx,
                        imm = imm,
                    )
                )
                .clip(RoundedCornerShape(6.dp))
                .background(if (focused.value) SurfaceAlt else Color.Transparent)
                .padding(horizontal = 8.dp, vertical = 8.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // Text turns white while focused and uses TextPrimary otherwise.
            Text(
                t.name,
                color = if (focused.value) Color.White else TextPrimary,
                fontSize = 15.sp,
            )
        }
    }
}
