package com.dradaza.tv

import androidx.activity.ComponentActivity
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dradaza.tv.data.Api
import com.dradaza.tv.state.Route
import com.dradaza.tv.state.Store
import com.dradaza.tv.ui.PlayerScreen
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import java.time.Duration
import org.robolectric.shadows.ShadowSystemClock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Issue 14: PlayerScreen as DradaZaApp composes it for Route.Player, against the stand-in. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w1280dp-h720dp")
class PlayerTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val stack = mutableStateListOf<Route>(Route.Home)

    // DradaZaApp's Route.Player branch; Back pops the stack.
    private fun compose() = rule.setContent {
        val r = stack.last()
        if (r is Route.Player) key(r.title, r.tmdbId, r.season, r.episode) {
            val pScope = rememberCoroutineScope()
            val pCtx = LocalContext.current
            val onNext: ((Int, Int) -> Unit)? =
                if (r.type == "tv" && r.tmdbId != 0 && r.season != null && r.episode != null) {
                    { season, episode -> pScope.launch { switchToNextEpisode(season, episode, r, stack, pCtx) } }
                } else null
            PlayerScreen(r.title, r.sources, r.initial, r.movie, r.poster, r.scanKey, r.category,
                r.tmdbId, r.type, r.season, r.episode, onNextEpisode = onNext, onBack = { stack.removeAt(stack.lastIndex) })
        }
    }

    // ExoPlayer's playback thread schedules its load retries on Robolectric's clock: move it on while waiting.
    private fun waitFor(timeoutMs: Long, cond: () -> Boolean) =
        rule.waitUntil(timeoutMs) { ShadowSystemClock.advanceBy(Duration.ofMillis(250)); cond() }

    private fun sources(id: Int, type: String, s: Int? = null, e: Int? = null) =
        runBlocking { Api.scan(id, type, s, e, nocache = true) }.flatMap { it.sources }

    // The media requests the stand-in saw, as (path, Referer) in order.
    private fun requested(): List<Pair<String, String?>> = JSONArray(Backend.requests()).let { a ->
        (0 until a.length()).map { a.getJSONObject(it) }
            .map { it.getString("path") to it.getJSONObject("headers").optString("Referer").ifBlank { null } }
    }

    @Test fun playsTheSourceWithItsHeadersWalksOnOnErrorsAndSavesResumeAndHistory() {
        Backend.start(); Backend.clearRequests()
        val ctx = rule.activity
        val a = sources(1001, "movie").first { it.url.endsWith("/1001-a.m3u8") }           // Referer header
        val dead = sources(1001, "movie").first { it.url.endsWith("/1001-dead.m3u8") }     // 404
        val err = sources(1002, "movie").first { it.url.endsWith("/1002-err.m3u8") }       // 500
        // A resume point from an earlier session (main prefs), 2 minutes in.
        ctx.getSharedPreferences("dradaza", 0).edit().putLong("pos:Dhurandhar Express", 120_000L).commit()
        stack += Route.Player("Dhurandhar Express", listOf(a, dead, err), 0, true, "/p1001.jpg", null, "movie:in", 1001, "movie")
        compose()

        waitFor(30_000) { requested().any { it.first == "/media/1001-a.m3u8" } }
        assertEquals("https://vega.example/", requested().first { it.first == "/media/1001-a.m3u8" }.second)
        // Each failing source hands over to the next; after the last one the source menu opens.
        waitFor(60_000) { rule.onAllNodesWithText("Yeh server dead hai", substring = true).fetchSemanticsNodes().isNotEmpty() }
        val order = requested().map { it.first }.filter { it.endsWith(".m3u8") }.distinct()
        assertEquals(listOf("/media/1001-a.m3u8", "/media/1001-dead.m3u8", "/media/1002-err.m3u8"), order)
        rule.onNodeWithText("Servers").assertExists()

        // Back closes the menu, then leaves: the resume point is saved and the title is in History.
        repeat(2) { rule.runOnUiThread { ctx.onBackPressedDispatcher.onBackPressed() }; rule.waitForIdle() }
        assertEquals(listOf<Route>(Route.Home), stack.toList())
        assertEquals(120_000L, ctx.getSharedPreferences("dradaza_pos", 0).getLong("pos:Dhurandhar Express", 0L))
        assertEquals(1001, Store.get(ctx, "history").first().id)
    }

    @Test fun theNextEpisodeReplacesThePlayerWithItsSources() {
        Backend.start()
        val ctx = rule.activity
        stack += Route.Player("Mumbai Division · S1E1", sources(2001, "tv", 1, 1), 0, false, null,
            Store.scanKey(2001, "tv", 1, 1), "tv:in", 2001, "tv", 1, 1)
        compose()
        rule.waitForIdle()
        assertEquals(1 to 1, Store.lastEp(ctx, "Mumbai Division"))
        // The stand-in's tiny streams do not play here, so PlayerListener walks the sources, rescans once and
        // opens the source menu, which offers the next episode.
        waitFor(60_000) { rule.onAllNodesWithText("Agla episode", substring = true).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Agla episode", substring = true).performClick()
        rule.waitUntil(15_000) { (stack.last() as Route.Player).episode == 2 }
        assertEquals(2, stack.size)
        val next = stack.last() as Route.Player
        assertEquals("Mumbai Division · S1E2", next.title)
        assertEquals(Store.scanKey(2001, "tv", 1, 2), next.scanKey)
        assertTrue(next.sources.isNotEmpty() && next.sources.all { "2001-s1e2" in it.url })
        rule.waitForIdle()
        assertEquals(1 to 2, Store.lastEp(ctx, "Mumbai Division"))
        // Leave, so the player is released before the next test.
        rule.runOnUiThread { stack.removeAt(stack.lastIndex) }
        rule.waitForIdle()
    }
}
