/*
 * Tests the sports screen and Api's sports feed parser. The UI tests compose SportsScreen alone
 * and collect pushed routes in a list. They tell a card that opened the player from one that only
 * showed a toast by waiting on that list or on the latest toast. The parser test serves a canned
 * feed to check event and category ordering, stream sorting and the 90-second cache.
 * Api.sportsCache, HomeData.sportsRestore and the main preferences outlive a composition, so each
 * test clears them first.
 */
package com.dradaza.tv

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dradaza.tv.data.Api
import com.dradaza.tv.state.Route
import com.dradaza.tv.state.Store
import com.dradaza.tv.ui.HomeData
import com.dradaza.tv.ui.SportsScreen
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w960dp-h720dp")
class SportsTest {
    // Coroutines resume on the main thread, as in the app, so the screen's toasts can be shown.
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>(StandardTestDispatcher())
    private val pushed = mutableListOf<Route>()

    @Before fun reset() {
        Api.sportsCache = null; HomeData.sportsRestore = null
        // Clears last-good streams saved by another test, which would reorder sources. @Before
        // runs before the test body, so the value the last-good test stores survives.
        rule.activity.getSharedPreferences("dradaza", Context.MODE_PRIVATE).edit().clear().commit()
    }

    // stubs/catalog.json's events (matches and highlights) by category.
    private val cats = mapOf(
        "Cricket" to listOf("India vs Australia", "England vs India Highlights"),
        "Football" to listOf("Mumbai City vs Bengaluru", "Goa vs Kerala Highlights"),
        "Kabaddi" to listOf("Patna Pirates vs U Mumba"),
    )

    /**
     * The click action keeps a category chip or other plain text with the same words from matching
     * a card.
     */
    private fun card(title: String) = rule.onNode(hasClickAction() and hasText(title))

    // As HomeScreen composes it for tab 5 (DradaZaApp's Home route).
    private fun compose() {
        Backend.start()
        rule.setContent { SportsScreen(nav = { pushed += it }) }
        // The first event card appearing shows the feed has loaded and been laid out.
        rule.waitUntil(15_000) { rule.onAllNodesWithText("India vs Australia").fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Clicks a card, waits up to 15 s for the caller's sign that it was handled, then lets
     * recomposition settle before the next assertion.
     */
    private fun openAndWait(title: String, done: () -> Boolean) {
        card(title).performClick()
        rule.waitUntil(15_000) { done() }
        rule.waitForIdle()
    }

    @Test fun chipsNarrowTheEventsALiveCardOpensItsStreamsAndAStreamlessOneToasts() {
        compose()
        val all = cats.values.flatten()
        all.forEach { card(it).assertExists() }
        // Tennis is in the catalog's list but has no event, so it gets no chip.
        rule.onNodeWithText("Tennis").assertDoesNotExist()
        for ((c, titles) in cats) {
            rule.onNodeWithText(c).performClick()
            rule.waitForIdle()
            // Picking Kabaddi, for example, leaves only Patna Pirates vs U Mumba, and all four
            // cricket and football cards are gone.
            all.forEach { if (it in titles) card(it).assertExists() else card(it).assertDoesNotExist() }
        }
        rule.onNodeWithText("All").performClick()
        val base = Backend.url
        openAndWait("India vs Australia") { pushed.isNotEmpty() }
        val p = pushed.single() as Route.Player
        assertEquals("India vs Australia", p.title)
        // Without a saved last-good stream, the HLS source comes before the DASH one and playback
        // starts on index 0.
        assertEquals(listOf("$base/media/ev1-hd.m3u8", "$base/media/ev1-dash.mpd"), p.sources.map { it.url })
        assertEquals(0, p.initial)
        openAndWait("Patna Pirates vs U Mumba") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Is match ke server abhi live nahi hain (provider side) — thodi der baad try karein", ShadowToast.getTextOfLatestToast())
        // The streamless match pushed nothing, so only the earlier player route is recorded, and
        // its card stays on screen.
        assertEquals(1, pushed.size)
        card("Patna Pirates vs U Mumba").assertExists()
    }

    @Test fun lastGoodPlayableStreamOpensFirstAndKeylessDashOnlyToasts() {
        // Set before compose(), so the screen reads it on its first click and moves that stream to
        // the front.
        Store.setLastGood(rule.activity, "India vs Australia", Backend.url + "/media/ev1-dash.mpd")
        compose()
        openAndWait("India vs Australia") { pushed.isNotEmpty() }
        assertEquals(listOf("ev1-dash.mpd", "ev1-hd.m3u8"), (pushed.single() as Route.Player).sources.map { it.url.substringAfterLast('/') })
        openAndWait("Mumbai City vs Bengaluru") { ShadowToast.getTextOfLatestToast() != null }
        // Every stream of this match is DRM-protected with no key found, so nothing is pushed.
        assertEquals("Is match ke saare server Widevine DRM hain — inke liye key nahi mili", ShadowToast.getTextOfLatestToast())
        assertEquals(1, pushed.size)
    }

    @Test fun feedParserOrdersEventsAndTabsAndIsCachedFor90s() = Canned().use { s ->
        val now = System.currentTimeMillis()
        // Builds one event whose start is min minutes from now; for example, min = -300 starts it
        // five hours ago.
        fun ev(id: String, cat: String, min: Int, live: Boolean) =
            """{"id":"$id","title":"T$id","category":"$cat","startMs":${now + min * 60_000L},"live":$live,"formats":["HLS"]}"""
        // The category list holds an empty title and a duplicate Cricket. Tennis has no event, and
        // Golf has events but is not listed.
        s.routes["/sports/home"] = 200 to """{"live":{"cats":[{"title":"Tennis"},{"title":"Cricket"},{"title":""},{"title":"Cricket"}],
            "channels":[${ev("past1", "Cricket", -300, false)},${ev("soon2", "Golf", 60, false)},${ev("soon1", "Cricket", 10, false)},
                ${ev("past2", "Cricket", -100, false)},${ev("live1", "Cricket", -30, true)},{"title":"no id"}]},
            "highlights":{"channels":[${ev("h1", "Cricket", -900, true)}]}}"""
        // Entry c has priority 5, a and b have none, and the last entry has no url.
        s.routes["/sports/streams"] = 200 to """{"streams":[{"url":"http://s/a","quality":"480p"},{"url":"http://s/b","quality":"1080p"},
            {"url":"http://s/c","quality":"480p","priority":5},{"quality":"720p"}]}"""
        // Traced: live1 is live; soon1 starts in 10 minutes and soon2 in 60; past2 started 100
        // minutes ago and past1 300; the entry with no id is dropped.
        val feed = runBlocking { Api.sportsHome() }!!
        // Live, then upcoming soonest first, then past newest first; an entry without an id is dropped.
        assertEquals(listOf("live1", "soon1", "soon2", "past2", "past1"), feed.events.map { it.id })
        // "All" first, listed categories only when they have events, then unlisted ones.
        assertEquals(listOf("All", "Cricket", "Golf"), feed.cats)
        // The highlight's JSON says live, yet the parsed highlight is not live.
        assertFalse(feed.highlights.single().live)
        // A second call within 90 s returns the same feed object without a request.
        assertSame(feed, runBlocking { Api.sportsHome() })
        assertEquals(1, s.hits("/sports/home"))
        // Moving the cache time back 90 s makes the cache stale at once, with no waiting.
        Api.sportsCacheAt -= 90_000
        s.routes["/sports/home"] = 500 to "{}"
        // Past 90 s it fetches again; a failed fetch gives null and keeps the old feed.
        assertNull(runBlocking { Api.sportsHome() })
        assertEquals(2, s.hits("/sports/home"))
        // The failed fetch leaves the earlier feed in the cache.
        assertSame(feed, Api.sportsCache)
        // Streams: higher priority first, ties by play rank; an entry without a url is dropped.
        assertEquals(listOf("http://s/c", "http://s/b", "http://s/a"), runBlocking { Api.sportsStreams("x") }.map { it.url })
    }
}
