/*
 * FilterScreen holds four saveable filter choices, and each chip row writes one of them. Because
 * the item list and the page, loaded and end counters are remembered under those filters, any
 * change rebuilds them empty and at page 1. One effect, keyed on the filters and the page, fetches
 * a discover page through Api.disc with the query from filterParams and appends the titles it has
 * not seen. The grid's last cell raises the page, which runs that effect again. ChipRow is generic
 * over each row's value type, and a null value stands for the "All" chip.
 */
package com.dradaza.tv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.itemsIndexed as rowItemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dradaza.tv.data.Api
import com.dradaza.tv.state.Route
import kotlinx.coroutines.delay
import java.util.Calendar

// TMDB genre ids differ between movies and series (e.g. Action 28 vs Action & Adventure 10759).
private val MOVIE_GENRES = listOf(28 to "Action", 12 to "Adventure", 16 to "Animation", 35 to "Comedy", 80 to "Crime",
    18 to "Drama", 10751 to "Family", 14 to "Fantasy", 27 to "Horror", 9648 to "Mystery", 10749 to "Romance",
    878 to "Science Fiction", 53 to "Thriller")
/**
 * Offered in place of MOVIE_GENRES whenever kind is not "movie".
 */
private val TV_GENRES = listOf(10759 to "Action & Adventure", 16 to "Animation", 35 to "Comedy", 80 to "Crime",
    18 to "Drama", 10751 to "Family", 9648 to "Mystery", 10765 to "Sci-Fi & Fantasy")
/**
 * The codes go into the query as with_original_language.
 */
private val LANGS = listOf("hi" to "Hindi", "en" to "English", "pa" to "Punjabi", "ta" to "Tamil", "te" to "Telugu",
    "ml" to "Malayalam", "ko" to "Korean", "ja" to "Japanese")

// The discover query for one page of the chosen filters; null filters are left out.
internal fun filterParams(kind: String, genre: Int?, lang: String?, year: Int?, page: Int): String {
    // Any kind other than "movie" filters on first_air_date.
    val date = if (kind == "movie") "primary_release_date" else "first_air_date"
    // filterParams("tv", 18, null, 2020, 2) gives
    // "sort_by=popularity.desc&with_genres=18&first_air_date.gte=2020-01-01&first_air_date.lte=2020-12-31&page=2".
    return "sort_by=popularity.desc" +
        (genre?.let { "&with_genres=$it" } ?: "") +
        (lang?.let { "&with_original_language=$it" } ?: "") +
        (year?.let { "&$date.gte=$it-01-01&$date.lte=$it-12-31" } ?: "") +
        "&page=$page"
}

// Grid of titles narrowed by kind, genre, original language and year, loaded page by page.
@Composable
fun FilterScreen(onBack: () -> Unit, onOpen: (Api.Title) -> Unit, onHome: (Route) -> Unit) {
    // The four filters are saveable, but the list and page counters use plain remember, so a
    // restored screen fetches again from page 1 with the restored filters.
    var kind by rememberSaveable { mutableStateOf("movie") }
    var genre by rememberSaveable { mutableStateOf<Int?>(null) }
    var lang by rememberSaveable { mutableStateOf<String?>(null) }
    var year by rememberSaveable { mutableStateOf<Int?>(null) }
    // Every filter change starts over from page 1.
    val items = remember(kind, genre, lang, year) { mutableStateListOf<Api.Title>() }
    // page is the page requested, and loaded is the last page whose fetch finished. Until they
    // match, the grid cannot ask for another page.
    var page by remember(kind, genre, lang, year) { mutableIntStateOf(1) }
    var loaded by remember(kind, genre, lang, year) { mutableIntStateOf(0) }
    var end by remember(kind, genre, lang, year) { mutableStateOf(false) }
    // Attached only to the first chip of the kind row.
    val firstFocus = remember { FocusRequester() }
    val thisYear = remember { Calendar.getInstance().get(Calendar.YEAR) }

    BackHandler(onBack = onBack)
    // The delay gives the chip row time to lay out. runCatching absorbs the failure if the
    // requester is not attached yet.
    LaunchedEffect(Unit) { delay(250); runCatching { firstFocus.requestFocus() } }
    // An empty page (or a failed request) ends the list.
    LaunchedEffect(kind, genre, lang, year, page) {
        // Any exception becomes an empty list, which then sets end.
        val got = runCatching { Api.disc(kind, filterParams(kind, genre, lang, year, page)) }.getOrDefault(emptyList())
        if (got.isEmpty()) end = true
        // Titles are matched by id against those already in the list, so a title repeated on a
        // later page is dropped.
        items.addAll(got.filter { g -> items.none { it.id == g.id } })
        // Set even after an empty or failed page, but end is then true, so no further page is
        // requested.
        loaded = page
    }

    Column(Modifier.fillMaxSize().background(Bg)) {
        TopBar({ onHome(Route.Search) }, { onHome(Route.Filter) }, { onHome(Route.Library("history")) }, { onHome(Route.Library("watchlist")) })
        Text("Filter", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(start = 20.dp, top = 16.dp, bottom = 4.dp))
        // Switching kind clears genre, because genre ids do not carry over between movies and
        // series. A null value falls back to "movie".
        ChipRow(listOf<Pair<String?, String>>("movie" to "Movies", "tv" to "Series"), kind, firstFocus) { kind = it ?: "movie"; genre = null }
        ChipRow(listOf<Pair<Int?, String>>(null to "All genres") + (if (kind == "movie") MOVIE_GENRES else TV_GENRES), genre) { genre = it }
        ChipRow(listOf<Pair<String?, String>>(null to "All languages") + LANGS, lang) { lang = it }
        // Thirty chips run from the current year down to 29 years before it, newest first.
        ChipRow(listOf<Pair<Int?, String>>(null to "All years") + (thisYear downTo thisYear - 29).map { it to "$it" }, year) { year = it }

        // A first page that comes back empty or fails lands here, because end is set while items
        // is still empty.
        if (end && items.isEmpty()) {
            EmptyState("No More Data", "Is filter me koi title nahi mila")
        } else {
            LazyVerticalGrid(
                columns = GridCells.Adaptive(150.dp),
                contentPadding = PaddingValues(start = 20.dp, top = 16.dp, end = 20.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                // Keys join type and id, so cells keep their identity as pages are appended.
                itemsIndexed(items, key = { _, t -> "${t.type}/${t.id}" }) { idx, t ->
                    // Reaching the last poster asks for the next page once the current one is in.
                    if (idx == items.lastIndex && !end && loaded == page) LaunchedEffect(page) { page++ }
                    PosterCard(t, { onOpen(t) })
                }
            }
        }
    }
}

// One row of filter chips; the selected chip is gold, the focused one white.
@Composable
private fun <T> ChipRow(options: List<Pair<T, String>>, selected: T, firstFocus: FocusRequester? = null, onSelect: (T) -> Unit) {
    LazyRow(contentPadding = PaddingValues(horizontal = 20.dp, vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each Pair is destructured into the value passed to onSelect and the label shown.
        rowItemsIndexed(options) { idx, (value, label) ->
            var focused by remember { mutableStateOf(false) }
            // The requester is attached only to index 0 and only when one is passed, so only the
            // kind row takes initial focus.
            Box(
                Modifier.then(if (idx == 0 && firstFocus != null) Modifier.focusRequester(firstFocus) else Modifier)
                    .onFocusChanged { focused = it.isFocused }.clickable { onSelect(value) }
                    .clip(RoundedCornerShape(16.dp))
                    .background(if (focused) Color.White else if (value == selected) GoldDark else Surface)
                    .padding(horizontal = 14.dp, vertical = 6.dp),
            ) {
                // The selected chip is found with ==, so a null selection highlights the "All"
                // chip.
                Text(label, color = if (focused) Color.Black else if (value == selected) Color.White else TextSecondary, fontSize = 13.sp,
                    fontWeight = if (focused || value == selected) FontWeight.Bold else FontWeight.Normal)
            }
        }
    }
}
