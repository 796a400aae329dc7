/*
 * Shows the saved History or Watch List as a poster grid read from Store. Any section other than
 * "history" reads and removes from "watchlist". The `version` counter is the shared state. Each
 * removal, whether from a card's remove action or the MENU key, calls `Store.remove` and then
 * bumps `version`. That makes the list be re-read and focus be requested again on the first
 * poster. In History, a card can also show a resume bar built from the saved position and
 * duration.
 */
package com.dradaza.tv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.Coil
import coil.request.ImageRequest
import com.dradaza.tv.data.Api
import com.dradaza.tv.state.Route
import com.dradaza.tv.state.Store
import kotlinx.coroutines.delay

@Composable
fun LibraryScreen(
    section: String,
    onBack: () -> Unit,
    onOpenDetail: (Api.Title) -> Unit,
    goto: (Route) -> Unit,
) {
    val ctx = LocalContext.current
    // bump version whenever the list changes so the grid re-reads Store
    var version by remember { mutableIntStateOf(0) }
    // poster pe focus ho to ✕ se hatao (MENU key bhi)
    var focusedTitle by remember { mutableStateOf<Api.Title?>(null) }
    // Only the index-0 card gets this requester. With an empty list it is never attached, so
    // `requestFocus` can throw, which `runCatching` absorbs.
    val firstFocus = remember { FocusRequester() }
    // auto-focus first poster so there is always a focused item
    LaunchedEffect(version) { delay(250); runCatching { firstFocus.requestFocus() } }
    BackHandler(onBack = onBack)
    // Only a MENU key-down is consumed, even when nothing is focused; every other key passes
    // through. Clearing `focusedTitle` means a second MENU press removes nothing until another
    // poster takes focus.
    Column(Modifier.fillMaxSize().background(Bg).onPreviewKeyEvent { e -> if (e.type==KeyEventType.KeyDown && e.key==Key.Menu) { focusedTitle?.let { Store.remove(ctx,if(section!="history")"watchlist" else "history",it.id); focusedTitle=null; version++ }; true } else false }) {
        TopBar({goto(Route.Search)},{goto(Route.Filter)},{goto(Route.Library("history"))},{goto(Route.Library("watchlist"))})
        Text(if (section=="history") "History" else "Watch List",
            color=Color.White, fontSize=24.sp, fontWeight=FontWeight.Bold,
            modifier=Modifier.padding(start=20.dp, top=16.dp))
        Text("Poster pe focus → DOWN → ✕ pe OK (ya seedha MENU)",
            color=TextDim, fontSize=11.sp,
            modifier=Modifier.padding(start=20.dp, top=4.dp))

        // Keyed on `version` and `section`, so the Store read happens again only after a removal
        // or a section switch, not on every recomposition.
        val list = remember(version, section) {
            Store.get(ctx, if (section=="history") "history" else "watchlist")
        }
        // prefetch posters
        LaunchedEffect(list) {
            // Caps prefetching at the first 40 titles and skips titles without a poster.
            // `runCatching` keeps a loader failure from escaping the effect.
            runCatching {
                val loader = Coil.imageLoader(ctx)
                list.take(40).forEach { t -> t.poster?.let {
                    loader.enqueue(ImageRequest.Builder(ctx).data(it).build()) } } }
        }

        if (list.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment=Alignment.TopStart) {
                EmptyState("No More Data",
                    if (section=="history") "Movies and shows you watch will appear here"
                    else "Tap 'Add List' on any title to save it here")
            }
        } else {
            // Adaptive packs as many columns of at least 150dp as fit. For example, with 920dp
            // left after padding, 5 columns take 5×150+4×14=806dp, while 6 would need 970dp.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(150.dp),
                contentPadding = PaddingValues(start=20.dp, top=16.dp, end=20.dp, bottom=24.dp),
                verticalArrangement=Arrangement.spacedBy(18.dp),
                horizontalArrangement=Arrangement.spacedBy(14.dp)) {
                itemsIndexed(list) { idx, t ->
                    // Resume bar only in History, only if real progress saved
                    val rms = if (section=="history") Store.resumeMs(ctx, t.name) else 0L
                    val rdur = if (section=="history") Store.resumeDur(ctx, t.name) else 0L
                    // The bar needs more than 30 s watched and a duration beyond the position. For
                    // example, 600 000 ms of 2 400 000 ms gives 0.25.
                    val resumeFrac = if (rms > 30_000L && rdur > rms)
                        (rms.toFloat()/rdur).coerceIn(0f,1f) else null
                    androidx.compose.foundation.layout.Column {
                        // `onRemove` uses the same Store key rule and `version` bump as the MENU
                        // path, so both removal routes refresh the grid the same way.
                        PosterCard(t, { onOpenDetail(t) }, modifier = if (idx == 0) Modifier.focusRequester(firstFocus) else Modifier,
                        onFocusChange = { focusedTitle=t },
                        onRemove = { Store.remove(ctx, if (section == "history") "history" else "watchlist", t.id); focusedTitle=null; version++ })
                        if (resumeFrac != null) {
                            Spacer(Modifier.height(6.dp))
                            Box(Modifier.fillMaxWidth().height(4.dp)
                                .clip(RoundedCornerShape(2.dp))
                                .background(Color.White.copy(alpha=0.22f))) {
                                // The gold fill takes `resumeFrac` of the track's width, so 0.25
                                // covers a quarter of the grey bar.
                                Box(Modifier.fillMaxWidth(resumeFrac).fillMaxHeight()
                                    .background(GoldText))
                            }
                            Spacer(Modifier.height(3.dp))
                            // Shows the saved position against the saved duration, both formatted
                            // from milliseconds by `fmtClock`.
                            Text(fmtClock(rms) + " / " + fmtClock(rdur),
                                color=TextDim, fontSize=10.sp)
                        }
                    }
                }
            }
        }
    }
}
