/*
 * Keeps one set of a player screen's arguments and, when called with a composer and a changed
 * mask, runs that screen's group again through restartPlayerScreenGroup. Every captured value is
 * handed over as it was stored, with the fresh composer and mask added.
 */
package com.dradaza.tv.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

class PlayerScreenRestart(
    val title: String,
    val items: List<*>,
    val selectedIndex: Int,
    val isFocused: Boolean,
    val subtitle: String,
    val label: String,
    val description: String,
    val tabCount: Int,
    val url: String,
    val width: Int?,
    val height: Int?,
    val content: @Composable () -> Unit,
    val onClick: () -> Unit,
    val changedFlags: Int,
    val changedFlags2: Int,
    val defaultFlags: Int
) : Function2<Composer?, Int, Unit> {

    /**
     * Passes each stored field by name together with the new composer and mask; a null composer
     * means nothing is run.
     */
    override fun invoke(composer: Composer?, changed: Int) {
        restartPlayerScreenGroup(
            title = title,
            items = items,
            selectedIndex = selectedIndex,
            isFocused = isFocused,
            subtitle = subtitle,
            label = label,
            description = description,
            tabCount = tabCount,
            url = url,
            width = width,
            height = height,
            content = content,
            onClick = onClick,
            changedFlags = changedFlags,
            changedFlags2 = changedFlags2,
            defaultFlags = defaultFlags,
            composer = composer,
            changed = changed
        )
    }
}

// Runs the captured group again: its content with the fresh composer (a composable lambda is compiled
// as a (Composer, Int) function); the other values ride along unchanged.
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
private fun restartPlayerScreenGroup(
    title: String, items: List<*>, selectedIndex: Int, isFocused: Boolean, subtitle: String, label: String,
    description: String, tabCount: Int, url: String, width: Int?, height: Int?, content: @Composable () -> Unit,
    onClick: () -> Unit, changedFlags: Int, changedFlags2: Int, defaultFlags: Int, composer: Composer?, changed: Int,
) {
    // The or 1 sets the lowest bit of the mask, so 4 becomes 5 and 5 stays 5; the cast throws if
    // content is not a (Composer, Int) function.
    if (composer != null) (content as (Composer, Int) -> Unit)(composer, changed or 1)
}
