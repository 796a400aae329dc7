/*
 * Shows the live-sports screen: one feed is fetched, category chips filter its events and
 * highlights into a three-column grid, and tapping a card loads that match's servers before
 * opening the player. Focus on a TV remote is the main concern. Chip FocusRequesters are kept in a
 * map so that later code can put focus back on a chip. That happens after the feed loads
 * (restoring the category saved before the player opened), when the parent bumps focusAll, and
 * when D-pad UP is pressed on the first grid row. openEvent shares the opening state with the
 * overlay and blocks a second open while one is loading.
 */
package com.dradaza.tv.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.dradaza.tv.data.Api
import com.dradaza.tv.state.Route
import com.dradaza.tv.state.Store
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Screen entry point; the three early returns in the body give the loading, failed and loaded
 * states in that order.
 */
@Composable
fun SportsScreen(
    nav: (Route) -> Unit,
    focusAll: Int = 0,
    onFocusTab: () -> Unit = {}
) {
    // Captured here so openEvent can show toasts and use Store from inside its coroutine.
    val ctx = LocalContext.current
    // Scope tied to this composition; a server fetch that is still running is cancelled if the
    // screen leaves.
    val scope = rememberCoroutineScope()
    // Null until sportsHome returns; together with failed it selects which of the three states is
    // drawn.
    var feed by remember { mutableStateOf<Api.SportsFeed?>(null) }
    var failed by remember { mutableStateOf(false) }
    // Chip label of the active category; "All" turns filtering off and also names the fallback
    // chip for focus.
    var cat by remember { mutableStateOf("All") }
    // Server-fetch overlay: set while a tapped match's servers are loading.
    var opening by remember { mutableStateOf<Api.SportEvent?>(null) }

    // Created here, outside the grid, so the scroll position survives when switching categories
    // swaps the grid content.
    val gridState = rememberLazyGridState()
    // FocusRequester per category chip, used to move focus back onto a chip.
    val chipFrs = remember { mutableMapOf<String, FocusRequester>() }

    // When focusAll is bumped, move focus onto the "All" chip once the chips
    // are registered.
    var pendingFocusAll by remember { mutableIntStateOf(0) }
    // Keyed on the value, so only a new, larger count starts focus again; the default 0 never
    // does.
    LaunchedEffect(focusAll) {
        if (focusAll > 0) pendingFocusAll = focusAll
    }

    // Category saved before a match was opened; read once per composition.
    val restoreCat = remember { HomeData.sportsRestore }

    // Focus-restore effect: once the feed is loaded, focus the chip of the
    // saved category (falling back to "All"), retrying while the chips register.
    LaunchedEffect(feed) {
        // Nothing to restore unless a category was saved before the player opened.
        val restoring = restoreCat ?: return@LaunchedEffect
        if (feed == null) return@LaunchedEffect
        // Up to 14 tries 50 ms apart (about 700 ms), because the chips register their requesters
        // only after the LazyRow composes them; requestFocus fails until then, and runCatching
        // turns that failure into a retry.
        repeat(14) {
            val fr = chipFrs[restoring] ?: chipFrs["All"]
            if (fr != null && runCatching { fr.requestFocus() }.isSuccess) {
                // Cleared on success and also after all tries, so a saved category is restored at
                // most once.
                HomeData.sportsRestore = null
                return@LaunchedEffect
            }
            delay(50)
        }
        HomeData.sportsRestore = null
    }

    // Keyed on feed as well, so a bump that came before the data loaded is still handled once the
    // chips appear; 10 tries cover about 500 ms.
    LaunchedEffect(pendingFocusAll, feed) {
        if (pendingFocusAll <= 0 || feed == null) return@LaunchedEffect
        repeat(10) {
            val fr = chipFrs["All"]
            if (fr != null && runCatching { fr.requestFocus() }.isSuccess) {
                pendingFocusAll = 0
                return@LaunchedEffect
            }
            delay(50)
        }
        pendingFocusAll = 0 // give up if the chips never register
    }

    // Runs once per entry into the screen; a null result marks the screen as failed, and this code
    // does not retry.
    LaunchedEffect(Unit) {
        val f = Api.sportsHome()
        if (f == null) failed = true else feed = f
    }

    // Local copy so the delegated state can be smart-cast to non-null below.
    val f = feed
    if (f == null && !failed) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator(color = GoldDark)
                Spacer(Modifier.height(12.dp))
                Text("Loading live sports…", color = TextDim, fontSize = 13.sp)
            }
        }
        return
    }
    if (f == null) {
        EmptyState("No Sports Data", "Live events load nahi hue — connection check karein")
        return
    }

    // Category match ignores case, so a chip "cricket" matches events tagged "Cricket"; highlights
    // get the same filter.
    val events = if (cat == "All") f.events else f.events.filter {
        it.category.equals(cat, ignoreCase = true)
    }
    val highlights = if (cat == "All") f.highlights else f.highlights.filter {
        it.category.equals(cat, ignoreCase = true)
    }
    // Empty only when both lists are; then the grid is replaced by an empty-state message while
    // the chips stay visible.
    val none = events.isEmpty() && highlights.isEmpty()

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Subtracts 40 dp of side padding (20 each side) and two 16 dp gaps; for a 1280 dp width,
        // (1280 − 40 − 32) / 3 ≈ 402.7 dp per card.
        val cardW = (maxWidth - 40.dp - 16.dp * 2) / 3 // 3 columns

        Column(Modifier.fillMaxSize()) {
            // Category chips; each registers its FocusRequester in chipFrs so
            // focus can be moved back onto it.
            LazyRow(
                Modifier.fillMaxWidth().padding(top = 10.dp),
                contentPadding = PaddingValues(horizontal = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // "All" is always first and appears only once even if the feed lists it; with no
                // feed categories only the "All" chip is shown.
                items(listOf("All") + f.cats.filter { it != "All" }) { c ->
                    val fr = chipFrs.getOrPut(c) { FocusRequester() }
                    SportChip(
                        label = c,
                        selected = cat == c,
                        modifier = Modifier.focusRequester(fr).onKeyEvent(UpHookKeyHandler(onFocusTab)),
                        onClick = {
                            cat = c
                        }
                    )
                }
            }

            if (none) {
                EmptyState("No Matches", "Is category me abhi koi match nahi hai")
            } else {
                LazyVerticalGrid(
                    columns = GridCells.Fixed(3),
                    state = gridState,
                    contentPadding = PaddingValues(horizontal = 20.dp, vertical = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    if (events.isNotEmpty()) {
                        // Full-width section header via span.
                        item(span = { GridItemSpan(maxLineSpan) }) {
                            SectionHeader("Matches", "${events.size}")
                        }
                        // The "e" and "h" prefixes keep keys unique in the shared grid when an
                        // event and a highlight have the same id, since duplicate lazy keys are
                        // not allowed.
                        items(events.size, key = { "e" + events[it].id }) { i ->
                            SportCard(
                                event = events[i],
                                cardWidth = cardW,
                                // first row: D-pad UP goes back to the active chip
                                requester = if (i < 3) chipFrs[cat] else null,
                                onClick = { openEvent(scope, { opening }, { opening = it }, ctx, nav, { cat }, events[i]) }
                            )
                        }
                    }
                    if (highlights.isNotEmpty()) {
                        item(span = { GridItemSpan(maxLineSpan) }) {
                            SectionHeader("Highlights", "${highlights.size}")
                        }
                        items(highlights.size, key = { "h" + highlights[it].id }) { i ->
                            SportCard(
                                event = highlights[i],
                                cardWidth = cardW,
                                onClick = { openEvent(scope, { opening }, { opening = it }, ctx, nav, { cat }, highlights[i]) }
                            )
                        }
                    }
                }
            }
        }

        // Drawn after the column inside the same box, so it sits on top of the grid while servers
        // load.
        opening?.let { ev ->
            Box(
                Modifier.fillMaxSize().background(Color.Black.copy(0.55f)),
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator(color = GoldText)
                    Spacer(Modifier.height(12.dp))
                    Text("Servers load ho rahe hain…", color = Color.White, fontSize = 14.sp)
                    Spacer(Modifier.height(4.dp))
                    Text(ev.title, color = TextDim, fontSize = 12.sp)
                }
            }
        }
    }
}

// Fetch a match's servers, sort by last-good memory, open the player.
internal fun openEvent(
    scope: CoroutineScope, get: () -> Api.SportEvent?, set: (Api.SportEvent?) -> Unit,
    ctx: Context, nav: (Route) -> Unit, cat: () -> String, ev: Api.SportEvent
) {
    // Ignores a second tap while an earlier fetch is still running; set(ev) then turns on the
    // overlay.
    if (get() != null) return
    set(ev)
    scope.launch {
        val srcs = Api.sportsStreams(ev.id)
        // The list is saved unsorted under a "sport:" key built from the event id.
        Store.saveScan(ctx, "sport:${ev.id}", srcs)
        // Last-good source first (only if it is still playable), then by play rank.
        val last = Store.lastGood(ctx, ev.title)
        // Primary key puts the remembered source first only if its URL matches and it is still
        // playable; the stable sort then orders the rest by ascending playRank, e.g. sources with
        // ranks [2,0,1] plus a playable last-good at rank 2 come out as last-good, 0, 1, 2.
        val ordered = srcs.sortedWith(compareBy({ if (it.url == last && Api.playable(it)) 0 else 1 }, { Api.playRank(it) }))
        set(null)
        // Remember the category so focus returns to its chip.
        HomeData.sportsRestore = cat()
        // The overlay is already cleared and the category saved above, so an empty result still
        // leaves the screen ready to restore focus.
        if (ordered.isEmpty()) {
            Toast.makeText(
                ctx, "Is match ke server abhi live nahi hain (provider side) — thodi der baad try karein",
                Toast.LENGTH_LONG
            ).show()
            return@launch
        }
        // DASH sources without a DRM key can't be played; open the player only
        // if at least one other source is left.
        val anyPlayable = ordered.any { s ->
            if (s.quality == "DASH") !s.drmKey.isNullOrBlank()
            else true
        }
        if (!anyPlayable) {
            Toast.makeText(
                ctx, "Is match ke saare server Widevine DRM hain — inke liye key nahi mili",
                Toast.LENGTH_LONG
            ).show()
            return@launch
        }
        // The full ordered list is passed and playback starts at index 0, which is the remembered
        // source when the sort promoted it.
        nav(Route.Player(ev.title, ordered, 0))
    }
}

/**
 * Full-width row that labels a grid section, with a count shown in dimmer text.
 */
@Composable
internal fun SectionHeader(title: String, sub: String) {
    Row(
        Modifier.fillMaxWidth().padding(top = 14.dp, bottom = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // Small rounded accent bar in front of the title.
        Box(Modifier.width(3.dp).height(16.dp).clip(RoundedCornerShape(2.dp)).background(GoldDark))
        Spacer(Modifier.width(9.dp))
        Text(title, color = TextPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.width(8.dp))
        Text(sub, color = TextDim, fontSize = 12.sp)
    }
}

// Category pill:
//   focused  → solid white fill, black text
//   selected → surfaceAlt fill, gold-text label, 1dp gold border
//   default  → surface fill, textSecondary text
// Gaining focus on an unselected chip selects it.
@Composable
internal fun SportChip(label: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Local copy of focus state, because color, border and weight below depend on focus as well as
    // on selected.
    var focused by remember { mutableStateOf(false) }
    // onFocusChanged comes before clickable so it sees the focus of the focusable node that
    // clickable adds; moving the D-pad across chips therefore changes the category without a
    // press.
    Box(
        modifier
            .onFocusChanged { focused = it.isFocused;if (it.isFocused && !selected) onClick() }
            .clickable(onClick = onClick)
            .clip(RoundedCornerShape(8.dp))
            .background(if (focused) Color.White else if (selected) SurfaceAlt else Surface)
            .border(
                if (selected && !focused) 1.dp else 0.dp,
                if (selected) GoldDark else Color.Transparent,
                RoundedCornerShape(8.dp)
            )
            .padding(horizontal = 16.dp, vertical = 8.dp)
    ) {
        // Text color follows the same priority as the fill: focused beats selected, which beats
        // the default.
        Text(
            text = label,
            color = if (focused) Color.Black else if (selected) GoldText else TextSecondary,
            fontSize = 13.sp,
            fontWeight = if (focused || selected) FontWeight.Bold else FontWeight.Normal
        )
    }
}

// Team crest: circular neutral surface with the flag/crest fit-scaled inside.
@Composable
private fun TeamCrest(url: String?) {
    // Fixed 64 dp dark circle; it stays empty when the URL is null or blank.
    Box(
        modifier = Modifier
            .size(64.dp)
            .clip(CircleShape)
            .background(Color(0xFF0E1014)),
        contentAlignment = Alignment.Center
    ) {
        if (!url.isNullOrBlank()) {
            // 46 dp image inside the 64 dp circle leaves a margin, and Fit keeps the whole crest
            // visible.
            AsyncImage(model = url, contentDescription = null, modifier = Modifier.size(46.dp), contentScale = ContentScale.Fit)
        }
    }
}

/**
 * Card for one event or highlight; requester is given only to top-row event cards.
 */
@Composable
internal fun SportCard(event: Api.SportEvent, cardWidth: Dp, requester: FocusRequester? = null, onClick: () -> Unit) {
    // 16:9 tile.
    val h = cardWidth * 0.5625f
    // Remembered so each card does not rebuild its formatters on every recomposition; Locale.US
    // gives English month names and AM/PM markers.
    val timeFmt = remember { SimpleDateFormat("hh:mm a", Locale.US) }
    val dateFmt = remember { SimpleDateFormat("dd MMM", Locale.US) }
    // A start time of zero or less is treated as unknown, so no date badge is shown.
    val start = if (event.startMs > 0) Date(event.startMs) else null
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // D-pad UP moves focus to the given requester, if any.
        val upMod = remember(requester) {
            Modifier.onPreviewKeyEvent { ke ->
                if (ke.type == KeyEventType.KeyDown && ke.key == Key.DirectionUp && requester != null) {
                    runCatching { requester.requestFocus() }
                    true
                } else false
            }
        }
        ZoomCell(cardWidth, h, 1.04f, onClick, modifier = upMod) { focused ->
            Box(
                Modifier.matchParentSize().clip(RoundedCornerShape(10.dp)).background(Surface)) {
                // Artwork: banner, else team-vs-team crests, else image,
                // else a placeholder.
                when {
                    // Branch order sets priority: banner, then the crest pair (needs both flags),
                    // then image, then the emoji placeholder.
                    !event.banner.isNullOrBlank() -> AsyncImage(
                        model = event.banner, contentDescription = event.title,
                        modifier = Modifier.matchParentSize(), contentScale = ContentScale.Crop)
                    !event.teamAFlag.isNullOrBlank() && !event.teamBFlag.isNullOrBlank() -> Box(
                        Modifier.matchParentSize().background(
                            Brush.linearGradient(listOf(Color(0xFF1B2330), Color(0xFF2A2030)))
                        ),
                        contentAlignment = Alignment.Center) {
                        // Bottom padding raises the crests above the title block placed at the
                        // card's bottom.
                        Row(
                            modifier = Modifier.padding(bottom = 26.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(18.dp)) {
                            TeamCrest(event.teamAFlag)
                            Text("VS", color = GoldText, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                            TeamCrest(event.teamBFlag)
                        }
                    }
                    !event.image.isNullOrBlank() -> AsyncImage(
                        model = event.image, contentDescription = event.title,
                        modifier = Modifier.matchParentSize(), contentScale = ContentScale.Crop)
                    else -> Box(Modifier.matchParentSize(), contentAlignment = Alignment.Center) {
                        Text("🏟️", fontSize = 30.sp)
                    }
                }

                // lower scrim for legibility
                Box(Modifier.matchParentSize().background(Brush.verticalGradient(
                    0f to Color.Transparent, 0.45f to Color.Black.copy(0.35f), 1f to Color.Black.copy(0.88f))))

                // top-left: LIVE badge; otherwise top-right: start date and time
                if (event.live) {
                    Row(
                        modifier = Modifier
                            .align(Alignment.TopStart).padding(8.dp)
                            .clip(RoundedCornerShape(4.dp))
                            .background(BadgeRed)
                            .padding(horizontal = 7.dp, vertical = 3.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Box(Modifier.size(5.dp).clip(RoundedCornerShape(3.dp)).background(Color.White))
                        Spacer(Modifier.width(5.dp))
                        Text("LIVE", color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                    }
                } else if (start != null) {
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopEnd).padding(8.dp)
                            .clip(RoundedCornerShape(4.dp))
                            .background(Color.Black.copy(0.65f))
                            .padding(horizontal = 7.dp, vertical = 3.dp)
                    ) {
                        // Renders day and short month, then 12-hour time, separated by a dot.
                        Text("${dateFmt.format(start)} · ${timeFmt.format(start)}",
                            color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
                    }
                }

                Column(
                    modifier = Modifier.align(Alignment.BottomStart).padding(start = 12.dp, end = 12.dp, bottom = 10.dp)
                ) {
                    Text(event.title, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Spacer(Modifier.height(3.dp))
                    Text(
                        buildString {
                            append(event.category)
                            // The event name is skipped when the title already contains it
                            // (ignoring case), so the line does not repeat it.
                            if (event.eventName.isNotBlank() && !event.title.contains(event.eventName, ignoreCase = true)) {
                                append(" · ").append(event.eventName)
                            }
                            // Server count with singular or plural, giving a line such as
                            // "category · 1 server" or "category · 3 servers".
                            if (event.formats.isNotEmpty()) {
                                append(" · ").append(event.formats.size)
                                append(if (event.formats.size == 1) " server" else " servers")
                            }
                        },
                        color = TextDim, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis
                    )
                }

                // focus ring
                if (focused) Box(
                    Modifier.matchParentSize().border(
                        2.dp, Color.White, RoundedCornerShape(10.dp)
                    )
                )
            }
        }
    }
}
