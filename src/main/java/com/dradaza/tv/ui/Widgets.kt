/*
 * Provides the shared focus-driven widgets: a top bar of buttons, ZoomCell, PosterCard, an
 * empty-state message and a clock formatter. Each focusable element keeps its own remembered
 * focused flag, set in onFocusChanged, which switches its colors and, in ZoomCell, its scale.
 * PosterCard is built on ZoomCell and adds poster, badge, progress bar, title lines, MENU and UP
 * key handling and a remove button.
 */
package com.dradaza.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.dradaza.tv.data.Api

// Top bar of Home, Search and Library: the brand on the left, the four route buttons on the right.
@Composable
fun TopBar(onSearch: () -> Unit, onFilter: () -> Unit, onHistory: () -> Unit, onWatchlist: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, top = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) makes the brand take up the free width, which pushes the buttons to the right
        // edge.
        Text("DRADAZA", color = GoldText, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Buttons are placed in this order, so D-pad left and right move through them in this
            // order.
            TopBarButton("Search", onSearch)
            TopBarButton("Filter", onFilter)
            TopBarButton("History", onHistory)
            TopBarButton("Watch List", onWatchlist)
        }
    }
}

@Composable
private fun TopBarButton(label: String, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    // onFocusChanged comes before clickable so it sees the focus target that clickable adds. The
    // clip and background come after it, so the pill color fills the clickable area.
    Box(
        Modifier.onFocusChanged { focused = it.isFocused }.clickable(onClick = onClick)
            .clip(RoundedCornerShape(18.dp)).background(if (focused) Color.White else Surface)
            .padding(horizontal = 14.dp, vertical = 7.dp),
    ) {
        Text(label, color = if (focused) Color.Black else TextSecondary, fontSize = 13.sp,
            fontWeight = if (focused) FontWeight.Bold else FontWeight.Normal)
    }
}

// A fixed-size focusable cell that zooms while focused; content gets the focus state.
@Composable
fun ZoomCell(
    width: Dp,
    height: Dp,
    scale: Float = 1.08f,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.(focused: Boolean) -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    // size comes before scale, and scale only changes drawing, not layout, so neighbors don't
    // move. At the default 1.08, a 140x184dp cell is drawn at about 151x199dp.
    Box(
        modifier.onFocusChanged { focused = it.isFocused }.clickable(onClick = onClick)
            .size(width, height).scale(if (focused) scale else 1f),
    ) { content(focused) }
}

// Poster with its name below (unless showTitle is false); focus zooms it. MENU calls onLongPress, the ✕ below calls onRemove.
@Composable
fun PosterCard(
    title: Api.Title,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
    progress: Float? = null,
    progressText: String? = null,
    onFocusChange: (() -> Unit)? = null,
    onRemove: (() -> Unit)? = null,
    badge: String? = null,
    focusRequester: FocusRequester? = null,
    upRequester: FocusRequester? = null,
    width: Dp = 140.dp,
    height: Dp = 184.dp,
    showDate: Boolean = false,
    onLongPress: (() -> Unit)? = null,
    showTitle: Boolean = true,
) {
    // The fixed column width matches the cell, so long names are cut off with an ellipsis at the
    // card's width.
    Column(modifier.width(width)) {
        // These modifiers go in front of ZoomCell's own onFocusChanged and clickable. The
        // requester and focus callback therefore attach to the same focus target that the zoom
        // tracks.
        ZoomCell(
            width, height, onClick = onOpen,
            modifier = (if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
                .onFocusChanged { if (it.isFocused) onFocusChange?.invoke() }
                .onPreviewKeyEvent { e ->
                    if (e.type != KeyEventType.KeyDown) false
                    else if (e.key == Key.Menu && onLongPress != null) { onLongPress(); true }
                    else if (e.key == Key.DirectionUp && upRequester != null) { runCatching { upRequester.requestFocus() }; true }
                    else false
                },
        ) { focused ->
            Box(Modifier.matchParentSize().clip(RoundedCornerShape(8.dp)).background(Surface)) {
                // With no poster, only the Surface fill shows.
                if (title.poster != null) AsyncImage(model = title.poster, contentDescription = title.name,
                    modifier = Modifier.matchParentSize(), contentScale = ContentScale.Crop)
                // Blank badges are hidden as well as null ones.
                if (!badge.isNullOrBlank()) Box(Modifier.align(Alignment.TopStart).padding(6.dp).clip(RoundedCornerShape(4.dp))
                    .background(BadgeRed).padding(horizontal = 6.dp, vertical = 2.dp)) {
                    Text(badge, color = Color.White, fontSize = 9.sp, fontWeight = FontWeight.Bold)
                }
                // The dark track covers the full width, and the gold bar is drawn over it from the
                // left.
                if (progress != null) {
                    Box(Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(4.dp).background(Color.Black.copy(alpha = 0.55f)))
                    // Values outside 0 to 1 are clamped: 1.4 fills the bar and -0.2 leaves it
                    // empty.
                    Box(Modifier.align(Alignment.BottomStart).fillMaxWidth(progress.coerceIn(0f, 1f)).height(4.dp).background(GoldText))
                }
                // Drawn last so the focus border sits above the poster and badge.
                if (focused) Box(Modifier.matchParentSize().border(2.dp, Color.White, RoundedCornerShape(8.dp)))
            }
        }
        Spacer(Modifier.height(6.dp))
        if (showTitle) Text(title.name, color = TextPrimary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (showDate && !title.releaseDate.isNullOrBlank()) Text(title.releaseDate.orEmpty(), color = TextDim, fontSize = 10.sp)
        if (progressText != null) Text(progressText, color = TextDim, fontSize = 10.sp)
        if (onRemove != null) {
            // This state is remembered at this spot in the composition, so it is dropped while
            // onRemove is null.
            var xFocused by remember { mutableStateOf(false) }
            Box(
                Modifier.padding(top = 4.dp).onFocusChanged { xFocused = it.isFocused }.clickable(onClick = onRemove)
                    .clip(RoundedCornerShape(12.dp)).background(if (xFocused) Color.White else SurfaceAlt)
                    .padding(horizontal = 10.dp, vertical = 2.dp),
            ) { Text("✕", color = if (xFocused) Color.Black else TextSecondary, fontSize = 12.sp) }
        }
    }
}

// Centered message shown where a list has nothing to show.
@Composable
fun EmptyState(title: String, subtitle: String) {
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally) {
        Text(title, color = TextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Spacer(Modifier.height(8.dp))
        Text(subtitle, color = TextDim, fontSize = 13.sp, textAlign = TextAlign.Center)
    }
}

// Milliseconds as m:ss, or h:mm:ss from one hour on.
fun fmtClock(ms: Long): String {
    // Negative inputs become 0, and leftover milliseconds are dropped by integer division: 59,999
    // ms gives 59 s, shown as 0:59.
    val s = ms.coerceAtLeast(0L) / 1000
    // For example, 3,725,000 ms gives s = 3725, which becomes 1:02:05. Below one hour, minutes are
    // not wrapped, so 3,599 s shows as 59:59.
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
}
