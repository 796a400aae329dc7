/*
 * Drives DetailScreen inside a Compose test rule against Backend, with a Canned server standing in
 * for the backend for one title whose source scans return nothing. The composed content reads
 * `current` inside key(), so each new route through open() throws away the previous screen's
 * remembered state and composes a fresh DetailScreen. The navigation callbacks never navigate:
 * they append Route values to `pushed`, which the tests then inspect. Backend.start() runs before
 * compose() so that `dradaza.backend` is set before the screen's first request. The last test
 * calls openServers directly on a saved scan to check how cached sources are ranked.
 */
package com.dradaza.tv

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dradaza.tv.data.Api
import com.dradaza.tv.state.Route
import com.dradaza.tv.state.Store
import com.dradaza.tv.ui.DetailScreen
import com.dradaza.tv.ui.openServers
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Issue 13: DetailScreen as DradaZaApp composes it, against the stand-in. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w1280dp-h720dp")
class DetailTest {
    // Effects resume on the test (main) thread, as on AndroidUiDispatcher, so their toasts can show.
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>(StandardTestDispatcher())
    /**
     * Both callbacks append here in click order; tests read the last entry or take the first off
     * with removeAt(0).
     */
    private val pushed = mutableListOf<Route>()
    /**
     * Snapshot state, so assigning a new route recomposes the key() block; a test may set it
     * directly before compose(), since nothing is composed yet.
     */
    private var current by mutableStateOf(Route.Detail(1001, "movie"))

    /**
     * Waits up to 15 s for any node with exactly this text and fails with a timeout if none
     * appears.
     */
    private fun shows(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Runs on the UI thread because `current` is read by the composition.
     */
    private fun open(r: Route.Detail) = rule.runOnUiThread { current = r }

    // DradaZaApp's Route.Detail branch; push records the route instead of showing it.
    private fun compose() = rule.setContent {
        // A different route gives a different key, so no remembered state from the previous title
        // carries over.
        key(current) {
            val r = current
            // The fourth Route.Player argument is `r.type == "movie"`: true for the movie and
            // false for the series, as the expected routes below assert.
            DetailScreen(r.id, r.type, {},
                { title, srcs, initial, poster, scanKey, cat, tmdbId, ty, season, episode ->
                    pushed += Route.Player(title, srcs, initial, r.type == "movie",
                        poster, scanKey, cat, tmdbId, ty, season, episode) },
                onOpenDetail = { pushed += Route.Detail(it.id, it.type) })
        }
    }

    /**
     * Records the size first and waits for it to grow, because sources load asynchronously after
     * the click; the cast fails if the click pushed a Detail instead.
     */
    private fun playerAfterClick(text: String): Route.Player {
        val n = pushed.size
        rule.onNodeWithText(text).performClick()
        rule.waitUntil(15_000) { pushed.size > n }
        return pushed.last() as Route.Player
    }

    @Test fun movieAndSeriesShowTheirDetailsAndPlayTheirSources() {
        val u = Backend.start()
        compose()
        // Movie: name, year · rating, "More like this" (recommendations, then similar titles).
        shows("Dhurandhar Express")
        // The expected year comes from ten days before today, so during the first days of January
        // it is the previous year.
        shows("${LocalDate.now().minusDays(10).year}  \u00b7  \u2605 7.4")
        shows("A railway cop races a hijacked express across three states.")
        shows("More like this")
        for (n in listOf("Monsoon Letters", "Jatt Brothers", "Kaveri Nights", "Old Delhi Diaries", "Signal Lost"))
            // Recommendation posters are found by content description, not by visible text.
            rule.waitUntil(15_000) { rule.onAllNodesWithContentDescription(n).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Signal Lost").performClick()
        // removeAt(0) empties `pushed` again, so it holds only what later clicks push.
        assertEquals(Route.Detail(1003, "movie"), pushed.removeAt(0))

        // Add List puts the title in the watch list; a second press takes it out.
        val ctx = rule.activity
        // After the first click the button label changes to the check mark, and clicking that
        // removes the title, which brings the first label back.
        rule.onNodeWithText("\ud83d\udd16").performClick()
        assertEquals(listOf("Dhurandhar Express"), Store.get(ctx, "watchlist").map { it.name })
        rule.onNodeWithText("\u2713").performClick()
        assertFalse(Store.inList(ctx, "watchlist", 1001))
        shows("\ud83d\udd16")

        // Play opens the Player on the title's sources, best first (1080p, 720p, 480p).
        val p = playerAfterClick("Play")
        // p.sources is copied from p itself, so this equality checks every field except the
        // sources, which the next two lines check separately; a movie's scan key ends in 0:0 and
        // its season and episode are null.
        assertEquals(Route.Player("Dhurandhar Express", p.sources, 0, true, "https://image.tmdb.org/t/p/w500/b1001.jpg",
            "v7:1001:movie:0:0", "movie:in", 1001, "movie", null, null), p)
        assertEquals(listOf("1001-a.m3u8", "1001-b.m3u8", "1001-dead.m3u8").map { "$u/media/$it" }, p.sources.map { it.url })
        assertEquals(mapOf("Referer" to "https://vega.example/"), p.sources[0].headers)

        // Series: its seasons, the newest season's episodes (season 2 has two), Play on episode 1.
        open(Route.Detail(2002, "tv"))
        shows("Northbound"); shows("Season 1"); shows("Season 2"); shows("Episode 2")
        // No third episode shows, so only the newest season's two episodes are listed.
        assertTrue(rule.onAllNodesWithText("Episode 3").fetchSemanticsNodes().isEmpty())
        shows("Play \u00b7 S2E1")
        // An episode's Play opens the Player on that episode's sources.
        val e = playerAfterClick("Episode 2")
        // The episode's Player title gets the " · S2E2" suffix, and season and episode are both 2.
        assertEquals(Route.Player("Northbound \u00b7 S2E2", e.sources, 0, false, "https://image.tmdb.org/t/p/w500/b2002.jpg",
            "v7:2002:tv:2:2", "tv:intl", 2002, "tv", 2, 2), e)
        assertEquals(listOf("$u/media/2002-s2e2.m3u8"), e.sources.map { it.url })
        assertEquals(listOf(Api.Sub("hi", "Hindi", "$u/media/2002-hi.vtt")), e.sources[0].subs)

        // Two minutes into S1E2, saved under the Player's title: with Season 1 chosen, Play resumes that episode.
        Store.setResumeMs(ctx, "Northbound \u00b7 S1E2", 120_000L)
        // The resume position is keyed by the exact Player title, so choosing Season 1 turns Play
        // into Resume for S1E2.
        rule.onNodeWithText("Season 1").performClick()
        shows("Resume \u00b7 S1E2")
        val r = playerAfterClick("Resume \u00b7 S1E2")
        assertEquals(Triple("Northbound \u00b7 S1E2", 1, 2), Triple(r.title, r.season, r.episode))
    }

    @Test fun playBeforeReleaseOrWithoutSourcesToastsAndStays() {
        Backend.start()
        // The upcoming movie stays locked: its label and toast name the release date.
        current = Route.Detail(1007, "movie")
        compose()
        // Locale.US keeps the month abbreviation independent of the JVM's default locale.
        val coming = "Coming " + LocalDate.now().plusDays(40).format(DateTimeFormatter.ofPattern("d MMM yyyy", Locale.US))
        shows("The Last Orbit"); shows(coming)
        rule.onNodeWithText(coming).performClick()
        assertEquals(coming, ShadowToast.getTextOfLatestToast())

        // A released title whose every scan (quick, cached, last direct) is empty: the toast, no Player.
        Canned().use { c ->
            c.routes["/tmdb/movie/9"] = 200 to """{"id":9,"title":"Quiet Reel","release_date":"2020-02-02","overview":"x"}"""
            // Canned now owns `dradaza.backend` and routes only /tmdb/movie/9, so each /s/scan
            // request gets a 404.
            open(Route.Detail(9, "movie"))
            shows("Quiet Reel")
            rule.onNodeWithText("Play").performClick()
            rule.waitUntil(15_000) { ShadowToast.getTextOfLatestToast() == "Is title ke liye koi server nahi mila" }
            // At least three scan requests reached Canned before the toast, one for each scan
            // kind.
            assertTrue(c.hits("/s/scan") >= 3)
        }
        // Neither the locked title nor the sourceless one pushed a Player.
        assertTrue(pushed.isEmpty())
        shows("Quiet Reel"); shows("Play")
    }

    /**
     * The `s` helper puts its name both in the URL and, in brackets, in the raw quality label, and
     * marks the language as Hindi or English.
     */
    @Test fun openServersOrdersCachedSources() {
        Backend.start()
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val t = Api.Title(77, "movie", "Rank Test", "2020", "", null, null, originalLang = "en")
        fun s(n: String, ext: String, raw: String, hindi: Boolean = false, provider: String = "X") =
            Api.StreamSource("https://cdn.example/$n.$ext", "", listOf(if (hindi) "Hindi" else "English"), "$raw [$n]", provider)
        val cam = s("a", "m3u8", "2160p CAM", hindi = true)       // print rank decides first
        val atmos = s("b-atmos", "m3u8", "1080p WEB-DL", hindi = true) // needs E-AC-3
        val picked = s("c", "mp4", "480p WEB-DL")                 // last picked server
        val good = s("d", "mp4", "480p WEB-DL")                   // last good URL
        val hindi = s("e", "mp4", "480p WEB-DL", hindi = true)
        val scored = s("f", "mp4", "480p WEB-DL", provider = "Vega")
        val netMirror = s("g", "mp4", "480p WEB-DL", provider = "NetMirror")
        val hls = s("h", "m3u8", "480p WEB-DL")
        val q1080 = s("i", "mp4", "1080p WEB-DL")
        val q720 = s("j", "mp4", "720p WEB-DL")
        // Remembered pick, last good URL and a good mark for the "Vega" provider all feed the
        // ranking.
        Store.setPickSig(ctx, "77:movie", Store.sigOf(picked))
        Store.setLastGood(ctx, "Rank Test", good.url)
        Store.markServer(ctx, "Vega", Api.categoryOf(t), true)
        val all = listOf(cam, atmos, picked, good, hindi, scored, netMirror, hls, q1080, q720)
        // Saved in reverse so the expected order cannot simply echo the input order.
        Store.saveScan(ctx, Store.scanKey(77, "movie", null, null), all.reversed())

        // Dispatchers.Unconfined runs the launched work inline, so `got` is already set when the
        // assertion runs.
        var got: List<Api.StreamSource>? = null
        // A fresh cached scan plays at once, ordered.
        openServers(77, "movie", ctx, CoroutineScope(Dispatchers.Unconfined), mutableStateOf(null),
            mutableStateOf(Api.Detail(t, emptyList(), emptyList(), emptyList())),
            { _, srcs, _, _, _, _, _, _, _, _ -> got = srcs }, mutableStateOf(false), mutableStateOf(""))
        val rest = listOf(hindi, scored, netMirror, hls, q1080, q720)
        // The E-AC-3 source comes right after the remembered ones when advanced audio plays,
        // otherwise it drops to just before the CAM source, which comes last in both cases.
        val want = if (Api.canPlayAdvancedAudio()) listOf(picked, good, atmos) + rest + cam
                   else listOf(picked, good) + rest + listOf(atmos, cam)
        assertEquals(want.map { it.url }, got?.map { it.url })
    }
}
