package com.dradaza.tv

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.requestFocus
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dradaza.tv.data.Api
import com.dradaza.tv.state.Route
import com.dradaza.tv.state.Store
import com.dradaza.tv.ui.HomeData
import com.dradaza.tv.ui.HomeScreen
import com.dradaza.tv.ui.LazyRowDef
import com.dradaza.tv.ui.RowListScreen
import com.dradaza.tv.ui.allBollywood
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@OptIn(ExperimentalTestApi::class, ExperimentalFoundationApi::class)
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w960dp-h540dp-land")
class HomeTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()

    @Before fun setUp() {
        Backend.start()
        ctx.getSharedPreferences("dradaza", Context.MODE_PRIVATE).edit().clear().commit()
    }

    private fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = rule.waitUntil(15_000) { shows(text) }
    private fun key(k: Key) { rule.onRoot().performKeyInput { pressKey(k) }; rule.waitForIdle() }
    // The name of the focused poster (its image's description).
    private fun focusedName(): String? = rule.onAllNodes(isFocused()).fetchSemanticsNodes().firstOrNull()
        ?.config?.getOrNull(SemanticsProperties.ContentDescription)?.firstOrNull()

    @Test fun tabsRowsHeroDetailAndSeeAll() {
        // Route.Home and Route.RowList as DradaZaApp composes them; pushed routes land on `stack`.
        val stack = mutableStateListOf<Route>(Route.Home)
        var tab by mutableIntStateOf(0)
        rule.setContent {
            when (val r = stack.last()) {
                is Route.Home -> HomeScreen(tab, { tab = it }, { stack.add(it) }, {}, "All", {}, null, {}, {})
                is Route.RowList -> RowListScreen(r.id, r.title, { stack.removeAt(stack.lastIndex) },
                    onOpen = { stack.add(Route.Detail(it.id, it.type)) })
                else -> {}
            }
        }
        // Each tab's rows top to bottom, with the title DOWN lands on (a row's first title not shown by a row above it).
        val tabs = listOf(
            listOf("Now Showing" to "Dhurandhar Express", "New in Theatres" to "Dhurandhar Express",
                "New Movies on OTT" to "Kaveri Nights", "New Web Series on OTT" to "Mumbai Division", "Upcoming" to "The Last Orbit"),
            listOf("Most Watched" to "Dhurandhar Express", "Bollywood" to "Monsoon Letters", "Hollywood" to "Signal Lost",
                "Punjabi" to "Jatt Brothers", "Netflix" to "Dhurandhar Express", "JioHotstar" to "Monsoon Letters",
                "Amazon Prime Video" to "Signal Lost", "Zee5" to "Kaveri Nights", "SonyLIV" to "Pind Diaries",
                "Apple TV+" to "Signal Lost", "IMDb Top 250" to "Spirit Lantern", "All-Time Classics" to "Old Delhi Diaries"),
            listOf("Most Watched" to "Mumbai Division", "New Web Series India" to "Mumbai Division",
                "New Web Series International" to "Northbound", "New on Netflix" to "Paper Kites",
                "New on JioHotstar" to "Monsoon Letters", "New on Prime Video" to "Northbound", "New on ZEE5" to "Pind Diaries",
                "New on SonyLIV" to "Kaveri Nights"),
            listOf("Trending in India" to "Cafe Moonlight", "Trending Anime" to "Sky Blade Chronicles",
                "Action Anime" to "Sky Blade Chronicles", "Light Drama & Comedy" to "Cafe Moonlight",
                "All-Time Classics" to "Sky Blade Chronicles"),
        )
        val pills = listOf("Recommend", "Movie", "TV Shows", "Anime")
        tabs.forEachIndexed { i, rows ->
            rule.onNodeWithText(pills[i]).requestFocus()   // focus on a pill selects its tab
            rule.waitUntil(5_000) { tab == i }
            rows.forEachIndexed { r, (header, title) ->
                // DOWN (on the pill, then on a poster) moves into the next row once it has loaded: placeholders take no focus.
                rule.waitUntil(15_000) { HomeData.memoRow(HomeData.specs(i)[r].id) != null }
                key(Key.DirectionDown)
                rule.waitUntil(15_000) { focusedName() == title && shows(header) }
                if (i == 0 && r == 0) {
                    // The focused poster is the hero: RIGHT to the next poster changes it.
                    waitFor("A railway cop races a hijacked express across three states.")
                    key(Key.DirectionRight)
                    rule.waitUntil(5_000) { focusedName() == "Signal Lost" }
                    waitFor("A deep-space relay goes silent, and one engineer must find out why.")
                    assertFalse(shows("A railway cop races a hijacked express across three states."))
                    key(Key.DirectionLeft)
                }
            }
            if (i == 0) {
                // ENTER on a poster opens its Detail.
                key(Key.Enter)
                assertEquals(Route.Detail(1007, "movie"), stack.last())
                stack.removeAt(stack.lastIndex)
                waitFor(pills[1])
            }
        }
        // See all after the last poster of Anime's "All-Time Classics" opens the row's grid; a poster there opens Detail.
        repeat(3) { key(Key.DirectionRight) }
        key(Key.Enter)
        assertEquals(Route.RowList("a_classics", "All-Time Classics"), stack.last())
        listOf("Sky Blade Chronicles", "Spirit Lantern", "Cafe Moonlight").forEach { waitFor(it) }
        rule.onNodeWithContentDescription("Spirit Lantern").performClick()
        assertEquals(Route.Detail(3003, "movie"), stack.last())
    }

    @Test fun emptyRowIsLeftOutLoadedRowShows() {
        val t = Api.Title(7, "movie", "Loaded Title", "2024", "", null, null)
        rule.setContent {
            val map = mutableStateMapOf<Int, List<Api.Title>>()
            Column {
                LazyRowDef(HomeData.Def("t_empty", "Empty Row") { emptyList() }, 0, map, {}, {})
                LazyRowDef(HomeData.Def("t_full", "Full Row") { listOf(t) }, 1, map, {}, {})
            }
        }
        waitFor("Loaded Title")
        assertTrue(shows("Full Row"))
        assertFalse(shows("Empty Row"))
    }

    @Test fun laterPagesRepeatNoTitleOfPageOne() = runBlocking {
        // "Trending in India" adds its fixed list, and "IMDb Top 250" its fallback list, on page 1 only.
        listOf("a_india", "m_imdb").forEach { id ->
            val def = HomeData.byId(id)!!
            val first = def.load(1).map { it.id }
            assertTrue(first.isNotEmpty())
            assertEquals(emptyList<Int>(), def.load(2).map { it.id }.filter { it in first })
        }
        // Bollywood: page 1 is the genre list; the 7-day list is empty, so page 2 is the year-to-date list's page 1.
        assertTrue(allBollywood(1).isNotEmpty())
        assertEquals(Api.disc("movie", "sort_by=popularity.desc&with_original_language=hi&primary_release_date.gte=" +
            "${HomeData.yearStart}&primary_release_date.lte=${HomeData.iso(0)}&page=1"), allBollywood(2))
    }

    @Test fun rowCacheIsTodaysUnderV3AndEmptyLoadsRetry() = runBlocking {
        val a = Api.Title(1, "movie", "Cached", "2024", "", "/p1.jpg", null)
        var calls = 0
        // An empty load is returned but not cached, so the next miss loads again.
        assertEquals(emptyList<Api.Title>(), Store.loadRowCached(ctx, "r1") { calls++; emptyList() })
        assertNull(Store.cachedRow(ctx, "v3:r1"))
        assertEquals(listOf("Cached"), Store.loadRowCached(ctx, "r1") { calls++; listOf(a) }.map { it.name })
        // Today's row sits under "v3:" + id, where HomeData.preloadAll looks for it, and is reused today.
        assertEquals(listOf("Cached"), Store.cachedRow(ctx, "v3:r1")?.map { it.name })
        assertEquals(listOf("Cached"), Store.loadRowCached(ctx, "r1") { calls++; emptyList() }.map { it.name })
        assertEquals(2, calls)
        // A row written on another day is not today's: the loader runs.
        ctx.getSharedPreferences("dradaza", Context.MODE_PRIVATE).edit().putString("rowc:v3:r2:2000-01-01", """[{"id":9,"name":"Old"}]""").commit()
        assertEquals(listOf("Cached"), Store.loadRowCached(ctx, "r2") { calls++; listOf(a) }.map { it.name })
        assertEquals(3, calls)
    }
}
