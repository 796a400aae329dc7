package com.dradaza.tv.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent

import com.dradaza.tv.data.Api

internal class ServerItemContent(
    val sources: List<Api.StreamSource>,
    val index: Int,
    val tabFrs: List<FocusRequester>,
    val tab: Int,
    val onPickSource: (Int) -> Unit
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {

    override fun invoke(thisItems: LazyItemScope, i: Int, composer: Composer, changed: Int) {
        // Collect which arguments changed since the last composition.
        var dirty = changed
        // Bits 6 track `thisItems`: 4 means changed, 2 means unchanged; filled in only when the
        // caller left them unknown.
        if ((changed and 6) == 0) {
            dirty = changed or if (composer.changed(thisItems)) 4 else 2
        }
        // Bits 48 track `i` the same way: 32 means changed, 16 means unchanged.
        if ((changed and 48) == 0) {
            dirty = dirty or if (composer.changed(i)) 32 else 16
        }

        // The body is skipped only when both arguments are known unchanged (146) and the composer
        // allows skipping.
        if ((dirty and 147) != 146 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(-2085515808, dirty, -1, "com.dradaza.tv.ui.PlayerMenu.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (PlayerScreen.kt:1880)")
            }
            val source = sources[i]
            val modifier = Modifier.fillMaxWidth()
            // The group keeps slot positions stable whether or not this row remembers a key
            // handler.
            composer.startReplaceGroup(1509790351)
            val keyModifier = if (i == 0) {
                composer.startReplaceGroup(1509791546)
                // Rebuilt when the scope, the `tabFrs` instance or `tab` changes, so up-focus
                // targets the current tab.
                val handlerInvalid = ((dirty and 14) == 4) or composer.changedInstance(tabFrs) or composer.changed(tab)
                var handler = composer.rememberedValue()
                if (handlerInvalid || handler === Composer.Empty) {
                    handler = TabFocusKeyHandler(thisItems, tabFrs, tab)
                    composer.updateRememberedValue(handler)
                }
                composer.endReplaceGroup()
                Modifier.onPreviewKeyEvent(handler as (KeyEvent) -> Boolean)
            } else {
                Modifier
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(1509805815)
            // Rebuilt when `onPickSource` or `i` changes, so a click never reports a stale row
            // index.
            val clickInvalid = composer.changed(onPickSource) or ((dirty and 112) == 32)
            var onClick = composer.rememberedValue()
            if (clickInvalid || onClick === Composer.Empty) {
                onClick = { onPickSource(i) }
                composer.updateRememberedValue(onClick)
            }
            composer.endReplaceGroup()
            // Label is one-based: row 0 shows 1.
            ServerRow(
                index = i + 1,
                source = source,
                isSelected = i == index,
                modifier = modifier.then(keyModifier),
                onClick = onClick as () -> Unit,
                composer = composer,
                changed = 0,
                default = 0
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
