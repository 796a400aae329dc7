/*
 * Shows the detail page for one movie or series on a D-pad driven screen. The first effect loads
 * everything in sequence: the title's details, a YouTube trailer fallback, "More like this"
 * titles, watch providers and, for series, the newest season's episodes. The page then draws a
 * hero with a trailer or backdrop, the action buttons, season and episode pickers and a poster
 * row. Every piece of state is remembered Compose state inside DetailScreen, and explicit
 * FocusRequesters link back, Play, watchlist, trailer controls, season chip, episodes and posters.
 * Playback goes through startPlay to openServers, and the preparingState flag it shares puts a
 * full-screen overlay over the page until the lookup ends.
 */
package com.dradaza.tv.ui

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.Coil
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.dradaza.tv.data.Api
import com.dradaza.tv.state.Store
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Any type other than "tv" is treated as a movie, and "tv" turns on seasons, episodes and the
 * next-episode Play target. onPlay is not called here directly but is forwarded to openServers,
 * and onOpenDetail is handed to the poster row.
 */
@Composable
fun DetailScreen(
    id: Int,
    type: String,
    onBack: () -> Unit,
    onPlay: (
        title: String,
        sources: List<Api.StreamSource>,
        initial: Int,
        poster: String?,
        scanKey: String?,
        category: String,
        tmdbId: Int,
        type: String,
        season: Int?,
        episode: Int?,
    ) -> Unit,
    onOpenDetail: (Api.Title) -> Unit,
) {
    val context = LocalContext.current
    // Scope tied to this composition, used by click and failure callbacks that must call suspend
    // Api functions (season change, YouTube trailer fetch) and by openServers.
    val scope = rememberCoroutineScope()

    // ----- loaded payload -------------------------------------------------------
    val detailState = remember { mutableStateOf<Api.Detail?>(null) }
    var detail by detailState
    // null while "More like this" is still loading
    var moreBy by remember { mutableStateOf<List<Api.Title>?>(null) }
    // preparingState and statusState are passed whole to openServers, which can change them;
    // preparing also drives the overlay at the end and the focus effect below.
    val preparingState = remember { mutableStateOf(false) }
    var preparing by preparingState
    val statusState = remember { mutableStateOf("Server dhundh rahe hain\u2026") }
    // Holder for a (season, episode) pair shared with openServers; it is not read anywhere in this
    // function.
    val pendingEp = remember { mutableStateOf<Pair<Int, Int>?>(null) }
    // These states are keyed on id, so opening another title resets the season, episode list, part
    // and providers, while the plain remember states keep their values.
    var selSeason by remember(id) { mutableStateOf<Int?>(null) }
    // null while the selected season's episodes are loading
    var episodes by remember(id) { mutableStateOf<List<Api.Episode>?>(null) }
    // Index into the list returned by splitParts for the current episodes; a season change sets it
    // back to 0.
    var selPart by remember(id) { mutableIntStateOf(0) }
    var watchProviders by remember(id) { mutableStateOf<List<String>>(emptyList()) }
    // live "now" so a title whose release date passes on-screen auto-unlocks
    var nowTick by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // The loop lives as long as the composition, so upcoming can flip up to about 30 s after the
    // release moment passes.
    LaunchedEffect(Unit) { while (true) { delay(30_000); nowTick = System.currentTimeMillis() } }
    var trailerMuted by remember { mutableStateOf(true) }
    var trailerPlaying by remember { mutableStateOf(true) }
    var trailerReady by remember { mutableStateOf(false) }
    var trailerFailed by remember { mutableStateOf(false) }
    // trailerIdx walks d.trailerKeys, and once it reaches their size curKey falls back to ytKeys
    // at ytIdx.
    var trailerIdx by remember { mutableStateOf(0) }
    var ytKeys by remember { mutableStateOf<List<String>>(emptyList()) }       // YouTube fallback keys
    var ytIdx by remember { mutableStateOf(0) }
    // playWasFocused latches true the first time Play gains focus and ends the focus-retry loop;
    // playFocused follows live focus for the back handler.
    var playWasFocused by remember { mutableStateOf(false) }
    var playFocused by remember { mutableStateOf(false) }

    val backFr = remember { FocusRequester() }
    val playFr = remember { FocusRequester() }
    val watchlistFr = remember { FocusRequester() }
    val pauseFr = remember { FocusRequester() }
    val muteFr = remember { FocusRequester() }
    // Only the selected season chip carries seasonFr, and contentFr belongs to the "More like
    // this" row; both are Down targets.
    val seasonFr = remember { FocusRequester() }
    val contentFr = remember { FocusRequester() }
    // Only used by the focus-retry loop, which asks it to scroll to the first item.
    val pageState = rememberLazyListState()

    // fetch detail + trailer keys + "more like this" + watch providers (+ episodes for series)
    LaunchedEffect(id, type) {
        // For movies the source lookup starts as a child coroutine so it does not hold up the
        // details request, and runCatching swallows any failure.
        if (type != "tv") {
            // warm the source lookup in the background
            launch { runCatching { Api.sources(context, id, type, 0, 0) } }
        }
        // A null result leaves detail null, so the spinner stays up, but the rest of this effect
        // still runs.
        val d = Api.details(id, type)
        detail = d
        if (d != null && d.trailerKeys.isEmpty()) {
            // YouTube trailer fallback
            ytKeys = Api.youtubeTrailer(d.title.name, d.title.year)
        }
        // "More like this": similar titles, trending of the same kind when there are none
        val kind = if (type == "tv") "tv" else "movie"
        // Example: a movie with no similar titles falls back to the cached "movie" trending list;
        // if the cache returns null, trending is fetched and stored for next time.
        val more = Api.similar(context, id, type).ifEmpty {
            Api.trendingCached(kind)
                ?: Api.trending(kind).also { Api.putTrending(kind, it) }
        }
        moreBy = more
        // A failed provider lookup becomes an empty list, which just drops the providers part of
        // the info line.
        watchProviders = runCatching { Api.providers(id, type) }.getOrDefault(emptyList())
        // pre-fetch "More like this" posters so they're cached before the row is opened
        runCatching {
            // At most the first 14 titles are queued, and those without a poster are skipped.
            // runCatching keeps a loader failure from aborting the season preload after it.
            val loader = Coil.imageLoader(context)
            more.take(14).forEach { m -> m.poster?.let { p ->
                loader.enqueue(ImageRequest.Builder(context).data(p).build())
            }}
        }
        // Series: pick the LAST season by default so the panel opens on the
        // newest episodes, and preload it.
        if (type == "tv" && d != null && d.seasons.isNotEmpty()) {
            // This is the highest season number, not the last list entry; for seasons numbered 0,
            // 1 and 2 it picks 2.
            val last = d.seasons.maxOf { it.number }
            selSeason = last
            // The result is only written if selSeason still equals last, so a season chip tapped
            // during the fetch is not overwritten by this older response.
            Api.episodes(id, last).let { if (selSeason == last) episodes = it }
            // Warms the source lookup for episode 1 of that season in a child coroutine, failures
            // ignored.
            launch { runCatching { Api.sources(context, id, type, last, 1) } }
        }
    }

    // once details resolve, keep asking for Play focus until the button has taken it
    LaunchedEffect(detail != null) {
        // The key is the boolean, so the effect restarts when detail goes from null to loaded and
        // exits at once while it is still null.
        if (detail == null) return@LaunchedEffect
        // Up to 24 tries 150 ms apart (about 3.6 s). Each try requests Play focus and scrolls to
        // the top, then stops early once Play has reported focus.
        repeat(24) {
            runCatching { playFr.requestFocus() }
            runCatching { pageState.scrollToItem(0) }
            delay(150)
            if (playWasFocused) {
                delay(200)
                return@LaunchedEffect
            }
        }
    }

    // when the Play dialog closes, bring ▶ back into focus without requiring a D-pad move
    var dialogWasOpen by remember { mutableStateOf(false) }
    // dialogWasOpen keeps the initial false value from grabbing focus; only a true-to-false change
    // refocuses Play, after 80 ms so the overlay has left the composition.
    LaunchedEffect(preparing) {
        if (preparing) {
            dialogWasOpen = true
        } else if (dialogWasOpen) {
            delay(80)
            runCatching { playFr.requestFocus() }
        }
    }

    // ----- taps -----------------------------------------------------------------
    BackHandler {
        // Back first pulls focus to Play, and only leaves the screen when Play already has it, so
        // from any other control it takes two presses.
        if (playFocused) onBack() else runCatching { playFr.requestFocus() }
    }

    // next episode for the series Play button: (season, episode, resumable)
    fun nextTarget(): Triple<Int, Int, Boolean>? {
        if (type != "tv") return null
        val dd = detail ?: return null
        val season = selSeason ?: return null
        val eps = episodes ?: return null
        val name = dd.title.name
        for (ep in eps) {
            if (Store.resumeMs(context, "$name \u00b7 S${season}E${ep.episode}") > 30_000L) {
                return Triple(season, ep.episode, true)
            }
        }
        val first = eps.firstOrNull() ?: return null
        return Triple(season, first.episode, false)
    }

    // Does nothing until details have loaded.
    fun startPlay(season: Int, episode: Int) {
        if (detail == null) return
        // openServers looks the sources up (scan cache, quick scan, full scan), orders them and calls
        // onPlay; with none it shows its toast. Movies pass no season or episode.
        openServers(id, type, context, scope, pendingEp, detailState, onPlay, preparingState, statusState,
            season.takeIf { type == "tv" }, episode.takeIf { type == "tv" })
    }

    val d = detail
    // The release date is parsed as yyyy-MM-dd in the device time zone; a missing or unparsable
    // date gives null, and null never counts as upcoming.
    val releaseMs = d?.title?.releaseDate?.let {
        runCatching { SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(it)?.time }.getOrNull()
    }
    // compare against the ticking now so the lock lifts on-screen
    val upcoming = releaseMs != null && releaseMs > nowTick
    // Reformats the parsed time as day, short month name and year for the "Coming" labels; empty
    // when there is no date.
    val releaseLabel = releaseMs?.let { SimpleDateFormat("d MMM yyyy", Locale.US).format(Date(it)) } ?: ""

    Box(Modifier.fillMaxSize().background(Bg)) {
        if (d == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = GoldDark)
            }
        } else {
            val title = d.title
            Box(Modifier.fillMaxSize()) {
                // The detail key at trailerIdx, else the YouTube key at ytIdx, else null, which
                // shows the backdrop.
                val curKey = d.trailerKeys.getOrNull(trailerIdx) ?: ytKeys.getOrNull(ytIdx)
                var trailerLoading by remember(curKey) { mutableStateOf(true) }
                // give up waiting for the trailer's first frame after 4s
                LaunchedEffect(curKey) {
                    if (curKey != null) { delay(4000); trailerReady = true }
                }

                // ---- hero: trailer / backdrop with the title info on top ----
                Box(Modifier.fillMaxWidth().height(405.dp).background(Bg)) {
                    if (curKey != null) {
                        TrailerWebView(
                            curKey,
                            trailerMuted,
                            trailerPlaying,
                            Modifier.fillMaxSize(),
                            onFailed = {
                                // this key failed: try the next detail key, then the YouTube keys
                                if (trailerIdx < d.trailerKeys.size) {
                                    trailerIdx++
                                    if (trailerIdx >= d.trailerKeys.size && ytKeys.isEmpty()) {
                                        scope.launch { ytKeys = Api.youtubeTrailer(title.name, title.year) }
                                    }
                                } else if (ytIdx + 1 < ytKeys.size) {
                                    ytIdx++
                                } else {
                                    trailerFailed = true
                                    trailerReady = true
                                }
                            },
                            onPlaying = { trailerReady = true },
                        )
                    }
                    // The backdrop replaces the trailer when there is no key at all or every key
                    // has failed.
                    if ((curKey == null || trailerFailed) && title.backdrop != null) {
                        AsyncImage(
                            model = title.backdrop,
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                        )
                    }
                    // cover the hero until the trailer shows its first frame
                    if (!trailerReady) {
                        Box(Modifier.fillMaxSize().background(Color.Black)) {
                            if (title.backdrop != null || title.poster != null) {
                                AsyncImage(
                                    model = title.backdrop ?: title.poster,
                                    contentDescription = null,
                                    modifier = Modifier.fillMaxSize(),
                                    contentScale = ContentScale.Crop,
                                )
                            }
                        }
                    }
                    // The horizontal gradient shades the left side under the info block and fades
                    // to clear on the right; the vertical one darkens the bottom edge.
                    Box(Modifier.fillMaxSize().background(
                        Brush.horizontalGradient(listOf(Bg, Bg.copy(alpha = 0.92f), Bg.copy(alpha = 0.35f), Color.Transparent))))
                    Box(Modifier.fillMaxSize().background(
                        Brush.verticalGradient(listOf(Color.Transparent, Color.Transparent, Bg.copy(alpha = 0.75f)))))

                    // ---- back button ----
                    var backFocused by remember { mutableStateOf(false) }
                    // Right moves straight to Play instead of relying on geometric focus search.
                    Box(
                        Modifier.align(Alignment.TopStart)
                            .padding(20.dp)
                            .focusRequester(backFr)
                            .focusProperties { right = playFr }
                            .onFocusChanged { backFocused = it.isFocused }
                            .clip(RoundedCornerShape(18.dp))
                            .background(if (backFocused) Color.White else SurfaceAlt)
                            .clickable { onBack() }
                            .padding(horizontal = 16.dp, vertical = 8.dp)
                    ) {
                        Text("\u2190  Back", color = if (backFocused) Color.Black else Color.White, fontSize = 14.sp)
                    }

                    // ---- left info block ----
                    Column(
                        Modifier.align(Alignment.TopStart).fillMaxWidth(0.54f)
                            .padding(start = 26.dp, top = 66.dp, end = 12.dp),
                    ) {
                        Text(title.name, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold,
                             maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Spacer(Modifier.height(8.dp))
                        // meta line: year · rating
                        val meta = listOfNotNull(
                            title.year.takeIf { it.isNotBlank() },
                            title.rating?.let { "\u2605 %.1f".format(it) },
                        ).joinToString("  \u00b7  ")
                        Text(meta, color = TextDim, fontSize = 13.sp)
                        Text(title.overview, color = TextSecondary, fontSize = 13.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
                        Spacer(Modifier.height(4.dp))
                        // compact audio summary
                        val langs = d.audioLangs.take(2)
                        Text("\ud83c\udfa7  ${langs.joinToString(" | ").ifBlank { "\u2014" }}",
                             color = TextDim, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // Movie resume position is keyed by the title name alone; series use the
                        // per-episode keys in nextTarget.
                        val resumeMs = Store.resumeMs(context, title.name)
                        val next = if (type == "tv") nextTarget() else null
                        Spacer(Modifier.height(12.dp))
                        // The first match wins: upcoming beats everything, then series resume,
                        // series play, movie resume over 30 s, and plain Play. Example: a movie
                        // saved at 125 000 ms shows "Resume" plus fmtClock(125000).
                        val playLabel = when {
                            upcoming -> "Coming $releaseLabel"
                            next != null && next.third -> "Resume \u00b7 S${next.first}E${next.second}"
                            next != null -> "Play \u00b7 S${next.first}E${next.second}"
                            resumeMs > 30_000L -> "Resume ${fmtClock(resumeMs)}"
                            else -> "Play"
                        }
                        // action buttons
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            var playHover by remember { mutableStateOf(false) }
                            // Down is caught before focus search and sent to the selected season
                            // chip for series with seasons, or to the poster row otherwise; the
                            // event is consumed either way.
                            Box(
                                Modifier
                                    .focusProperties { left = backFr; right = watchlistFr; up = backFr }
                                    .onPreviewKeyEvent { e ->
                                        if (e.type == KeyEventType.KeyDown && e.key == Key.DirectionDown) {
                                            val target = if (type == "tv" && d.seasons.isNotEmpty()) seasonFr else contentFr
                                            runCatching { target.requestFocus() }
                                            true
                                        } else false
                                    }
                                    .focusZoom(1.05f)
                                    .onFocusChanged {
                                        playHover = it.isFocused
                                        playFocused = it.isFocused
                                        if (it.isFocused) playWasFocused = true
                                    }
                                    .focusRequester(playFr)
                                    .clickable {
                                        // An upcoming title only shows a toast with the release
                                        // label and does not start a lookup.
                                        if (upcoming) {
                                            Toast.makeText(context, "Coming $releaseLabel", Toast.LENGTH_SHORT).show()
                                        } else {
                                            // Series whose episodes have not loaded yet play
                                            // with season 0 and episode 0 (movies with none).
                                            val target = if (type == "tv") nextTarget() else null
                                            startPlay(target?.first ?: 0, target?.second ?: 0)
                                        }
                                    }
                                    .clip(RoundedCornerShape(20.dp))
                                    .background(if (playHover) Color.White else SurfaceAlt)
                                    .padding(horizontal = 24.dp, vertical = 9.dp)
                            ) {
                                Row(
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                ) {
                                    Text("\u25b6", color = if (playHover) Color.Black else Color.White, fontSize = 14.sp)
                                    Text(playLabel, color = if (playHover) Color.Black else Color.White,
                                         fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                                }
                            }
                            // Kept in state so the icon follows each press.
                            var inList by remember(id) { mutableStateOf(Store.inList(context, "watchlist", id)) }
                            var listFocused by remember { mutableStateOf(false) }
                            Box(
                                Modifier
                                    .focusRequester(watchlistFr)
                                    .focusProperties { left = playFr; right = pauseFr }
                                    .focusZoom(1.05f)
                                    .onFocusChanged { listFocused = it.isFocused }
                                    .clickable { Store.toggle(context, "watchlist", title); inList = Store.inList(context, "watchlist", id) }
                                    .clip(RoundedCornerShape(20.dp))
                                    .background(SurfaceAlt)
                                    .then(if (listFocused) Modifier.border(2.dp, Color.White, RoundedCornerShape(20.dp)) else Modifier)
                                    .padding(horizontal = 14.dp, vertical = 9.dp)
                            ) {
                                Text(if (inList) "\u2713" else "\ud83d\udd16",
                                     color = if (inList) GoldText else TextPrimary, fontSize = 18.sp)
                            }
                        }
                    }

                    // ---- trailer controls ----
                    Row(
                        Modifier.align(Alignment.TopEnd).padding(20.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Pause and mute only flip the flags passed into TrailerWebView, and they
                        // stay in effect even while the backdrop is showing.
                        var pauseFocused by remember { mutableStateOf(false) }
                        Box(
                            Modifier
                                .focusRequester(pauseFr)
                                .focusProperties { left = watchlistFr; right = muteFr }
                                .onFocusChanged { pauseFocused = it.isFocused }
                                .clickable { trailerPlaying = !trailerPlaying }
                                .clip(RoundedCornerShape(10.dp))
                                .background(if (pauseFocused) Color.White else Color.Black.copy(alpha = 0.6f))
                                .padding(horizontal = 12.dp, vertical = 8.dp)
                        ) {
                            Text(if (trailerPlaying) "\u23f8" else "\u25b6",
                                 color = if (pauseFocused) Color.Black else Color.White, fontSize = 16.sp)
                        }
                        var muteFocused by remember { mutableStateOf(false) }
                        Box(
                            Modifier
                                .focusRequester(muteFr)
                                .focusProperties { left = pauseFr }
                                .onFocusChanged { muteFocused = it.isFocused }
                                .clickable { trailerMuted = !trailerMuted }
                                .clip(RoundedCornerShape(10.dp))
                                .background(if (muteFocused) Color.White else Color.Black.copy(alpha = 0.6f))
                                .padding(horizontal = 12.dp, vertical = 8.dp)
                        ) {
                            Text(if (trailerMuted) "\ud83d\udd07" else "\ud83d\udd0a",
                                 color = if (muteFocused) Color.Black else Color.White, fontSize = 16.sp)
                        }
                    }
                }

                // ---- seasons, episodes, info line and "More like this" ----
                Column(Modifier.fillMaxSize()) {
                    // This Column is drawn over the hero in the same Box, so the 200 dp spacer
                    // places the season chips over the hero's lower part.
                    if (type == "tv" && d.seasons.isNotEmpty()) {
                        Spacer(Modifier.height(200.dp))
                        LazyRow(
                            contentPadding = PaddingValues(horizontal = 20.dp),
                            horizontalArrangement = Arrangement.spacedBy(18.dp),
                        ) {
                            items(d.seasons) { season ->
                                val sel = season.number == selSeason
                                var chipFocused by remember { mutableStateOf(false) }
                                // Only the selected chip holds seasonFr, so Down from Play lands
                                // on the season whose episodes are shown.
                                Box(
                                    (if (sel) Modifier.focusRequester(seasonFr) else Modifier)
                                        .onFocusChanged { chipFocused = it.isFocused }
                                        .clip(RoundedCornerShape(10.dp))
                                        .background(if (chipFocused) Color.White else if (sel) SurfaceAlt else Surface.copy(alpha = 0.6f))
                                        .clickable {
                                            // Tapping the current season does nothing. Another
                                            // season resets the part, clears the episodes to show
                                            // the spinner and fetches again, and the result is
                                            // dropped if the selection changed in the meantime.
                                            if (season.number != selSeason) {
                                                selSeason = season.number
                                                selPart = 0
                                                episodes = null
                                                scope.launch { Api.episodes(id, season.number).let { if (selSeason == season.number) episodes = it } }
                                            }
                                        }
                                        .padding(horizontal = 14.dp, vertical = 8.dp)
                                ) {
                                    Text("Season ${season.number}",
                                         color = if (chipFocused) Color.Black else Color.White, fontSize = 14.sp)
                                }
                            }
                        }
                        Spacer(Modifier.height(8.dp))
                        val eps = episodes
                        // Re-split only when the episode list changes; while it is loading the
                        // split runs on an empty list.
                        val parts = remember(eps) { splitParts(eps ?: emptyList()) }
                        // Part chips appear only when splitParts returns more than one part.
                        if (parts.size > 1) {
                            LazyRow(
                                contentPadding = PaddingValues(horizontal = 20.dp),
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                            ) {
                                itemsIndexed(parts) { idx, _ ->
                                    val sel = idx == selPart
                                    Box(
                                        Modifier
                                            .clip(RoundedCornerShape(10.dp))
                                            .background(if (sel) Color.White else SurfaceAlt)
                                            .clickable { selPart = idx }
                                            .padding(horizontal = 14.dp, vertical = 6.dp)
                                    ) {
                                        Text("Part ${idx + 1}", color = if (sel) Color.Black else Color.White, fontSize = 13.sp)
                                    }
                                }
                            }
                            Spacer(Modifier.height(8.dp))
                        }
                        // The selected part's episodes, or the whole list when there is a single
                        // part; a selPart out of range gives an empty row.
                        val shown = if (parts.size > 1) parts.getOrNull(selPart)?.episodes ?: emptyList()
                                    else eps ?: emptyList()
                        if (eps == null) {
                            Box(Modifier.fillMaxWidth().height(120.dp), contentAlignment = Alignment.Center) {
                                CircularProgressIndicator(color = GoldDark)
                            }
                        } else {
                            // Up goes back to Play and Down to the poster row; left and right keep
                            // the default movement between episode cards.
                            LazyRow(
                                modifier = Modifier.onPreviewKeyEvent { e ->
                                    if (e.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                                    when (e.key) {
                                        Key.DirectionUp -> { runCatching { playFr.requestFocus() }; true }
                                        Key.DirectionDown -> { runCatching { contentFr.requestFocus() }; true }
                                        else -> false
                                    }
                                },
                                contentPadding = PaddingValues(horizontal = 20.dp),
                                horizontalArrangement = Arrangement.spacedBy(14.dp),
                            ) {
                                items(shown) { ep ->
                                    var epFocused by remember { mutableStateOf(false) }
                                    Box(
                                        Modifier
                                            .width(160.dp)
                                            .onFocusChanged { epFocused = it.isFocused }
                                            .clip(RoundedCornerShape(10.dp))
                                            .background(if (epFocused) Color.White else SurfaceAlt)
                                            .clickable { startPlay(selSeason ?: 0, ep.episode) }
                                            .padding(10.dp)
                                    ) {
                                        Text("Episode ${ep.episode}",
                                             color = if (epFocused) Color.Black else Color.White, fontSize = 14.sp)
                                    }
                                }
                            }
                        }
                    }
                    // Takes the remaining height, which pushes the info line and "More like this"
                    // to the bottom of the screen.
                    Spacer(Modifier.weight(1f))
                    // Includes up to three audio languages, up to four providers and the upcoming
                    // label, each only when present; the line is hidden when all are absent.
                    val info = buildList {
                        if (d.audioLangs.isNotEmpty()) add("\ud83c\udfa7 " + d.audioLangs.take(3).joinToString(" \u00b7 "))
                        if (watchProviders.isNotEmpty()) add("\u25b6 " + watchProviders.take(4).joinToString(" \u00b7 "))
                        if (upcoming) add("\ud83d\udd52 Upcoming \u00b7 $releaseLabel")
                    }
                    if (info.isNotEmpty()) {
                        Text(info.joinToString("    |    "),
                             modifier = Modifier.padding(start = 20.dp, top = 12.dp, end = 20.dp),
                             color = TextDim, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    }
                    RowHeader("More like this")
                    val more = moreBy
                    if (more == null) {
                        // placeholder cards while loading
                        Row(Modifier.fillMaxWidth().padding(start = 20.dp)) {
                            // Seven placeholder boxes with the same 100 by 114 dp size as the real
                            // cards, so the layout does not jump when titles arrive.
                            repeat(7) {
                                Box(Modifier.padding(end = 14.dp).width(100.dp).height(114.dp)
                                    .clip(RoundedCornerShape(8.dp)).background(Surface.copy(alpha = 0.45f)))
                            }
                        }
                    } else {
                        // contentFr makes this row the Down target from Play and the episodes, and
                        // upFocus sends Up back to Play.
                        PosterRow(more, onOpenDetail, focusRequester = contentFr, upFocus = playFr,
                                  showTitle = false, cardWidth = 100.dp, cardHeight = 114.dp)
                    }
                    Spacer(Modifier.height(14.dp))
                }
            }
        }

        // ---- source lookup in progress ----
        if (preparing) {
            // Drawn last in the outer Box, so it covers the whole page even while details are
            // still loading. In that case there is no art, only the black background, gradient and
            // BufferLoader.
            Box(Modifier.fillMaxSize().background(Color.Black)) {
                // Uses the backdrop, else the poster, dimmed to 40 % under the gradient.
                val art = d?.title?.backdrop ?: d?.title?.poster
                if (art != null) {
                    AsyncImage(
                        model = art,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                        alpha = 0.4f,
                    )
                }
                Box(Modifier.fillMaxSize().background(
                    Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.55f), Color.Black.copy(alpha = 0.85f)))))
                BufferLoader(Modifier.fillMaxSize())
            }
        }
    }
}
