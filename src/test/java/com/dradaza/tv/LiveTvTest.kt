/*
 * Drives the Live TV screen at a TV-sized window and checks Api's shared channel cache and health
 * map. The UI test keeps its own route stack and selected group as Compose state, so it can read
 * where navigation went and which group the screen reported. It waits for the health probe to
 * cover every channel before counting offline badges, then filters by group and opens a channel in
 * the player. Two further tests call Api.iptvChannels and Api.probeLive directly against canned
 * HTTP routes.
 */
package com.dradaza.tv

import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dradaza.tv.data.Api
import com.dradaza.tv.state.Route
import com.dradaza.tv.ui.LiveTvScreen
import com.dradaza.tv.ui.PlayerScreen
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w960dp-h540dp")
class LiveTvTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    @Before fun reset() {
        // Both are process-wide, so a list cached or a channel probed in an earlier test would
        // otherwise skip the fetch or probe here, and the hit counts and health-size waits would
        // be wrong.
        Api.iptvCache = null; Api.liveHealth.clear()
    }

    // A channel's card: the clickable tile, named by its logo's description or (no logo) its text.
    private fun tile(name: String) = hasClickAction() and (hasContentDescription(name) or hasText(name))
    /**
     * Loading is asynchronous, so this polls the semantics tree for up to 15 s until at least one
     * node matches, instead of asserting before the grid exists.
     */
    private fun waitFor(m: SemanticsMatcher) = rule.waitUntil(15_000) { rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }

    // stubs/catalog.json's channels by group; Retro Cartoons is the one the stand-in answers 404.
    private val groups = mapOf(
        "News" to listOf("DD News", "Aaj Samachar (720p)"),
        "Music" to listOf("Sangeet Bangla", "Bhajan Live"),
        "Kids" to listOf("Kids Planet", "Retro Cartoons"),
    )

    @OptIn(ExperimentalTestApi::class)
    @Test fun groupsNarrowTheGridProbeMarksOfflineAndAChannelOpensThePlayer() {
        val base = Backend.start()
        // A snapshot list, so a route pushed through nav recomposes the content below into the
        // player.
        val stack = mutableStateListOf<Route>(Route.LiveTv)
        var category by mutableStateOf("All")
        // As DradaZaApp composes Route.LiveTv and Route.Player (a live channel has no next episode).
        rule.setContent {
            // Only the top route is composed, as a back stack would show it.
            val r = stack.last()
            if (r is Route.Player) PlayerScreen(r.title, r.sources, r.initial, r.movie, r.poster, r.scanKey, r.category,
                r.tmdbId, r.type, r.season, r.episode, onNextEpisode = null, onBack = { stack.removeAt(stack.lastIndex) },
                channelUrl = r.channelUrl)
            else LiveTvScreen(nav = { stack += it }, selectedGroup = category, onGroupSelected = { category = it })
        }
        waitFor(tile("DD News"))
        val all = groups.values.flatten()
        all.forEach { rule.onNode(tile(it)).assertExists() }
        // The probe marks the unserved channel, and only it, offline.
        waitFor(tile("Retro Cartoons") and hasText("offline"))
        // A badge can appear before every probe has finished; waiting until the map holds one
        // entry per listed channel (six here) makes the offline count below final.
        rule.waitUntil(15_000) { Api.liveHealth.size == all.size }
        // Exactly one offline badge across all six channels.
        assertEquals(1, rule.onAllNodesWithText("offline").fetchSemanticsNodes().size)
        for ((g, names) in groups) {
            rule.onNodeWithText(g).performClick()
            rule.waitForIdle()
            assertEquals(g, category)
            // For News, DD News and Aaj Samachar (720p) must be present and the four Music and
            // Kids channels absent.
            all.forEach { if (it in names) rule.onNode(tile(it)).assertExists() else rule.onNode(tile(it)).assertDoesNotExist() }
        }
        rule.onNodeWithText("News").performClick()
        rule.onNode(tile("Aaj Samachar (720p)")).performClick()
        val p = stack.last() as Route.Player
        assertEquals("Aaj Samachar (720p)", p.title)
        // The channel's two streams in list order, with the player starting on index 0.
        assertEquals(listOf("$base/live/aaj.m3u8", "$base/live/aaj-alt.m3u8"), p.sources.map { it.url })
        assertEquals(0, p.initial)
        // The second stream picked from the Player's menu; back on Live TV the channel opens on it first,
        // without repeating it.
        rule.onRoot().performKeyInput { pressKey(Key.Menu) }
        // Key.Menu opens the player's source menu, whose entry for the second stream carries this
        // label.
        waitFor(hasText("2.  LIVE", substring = true))
        rule.onNode(hasText("2.  LIVE", substring = true)).performClick()
        // Back goes through the dispatcher, so the player's onBack pops its route and Live TV is
        // composed again.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        waitFor(tile("Aaj Samachar (720p)"))
        rule.onNode(tile("Aaj Samachar (720p)")).performClick()
        // The picked stream now comes first and the other follows once, so the list is still two
        // long.
        assertEquals(listOf("$base/live/aaj-alt.m3u8", "$base/live/aaj.m3u8"), (stack.last() as Route.Player).sources.map { it.url })
        rule.runOnUiThread { stack.removeAt(stack.lastIndex) }   // the player is released before the next test
        rule.waitForIdle()
    }

    /**
     * Api.iptvCache is reset in reset(), so the first call here cannot be served from an earlier
     * test.
     */
    @Test fun m3uFallbackSkipsNonStreamLinesAndOnlyNonEmptyListsAreCached() = Canned().use { s ->
        // A proxy list whose only entry has no url counts as empty, so the M3U playlist is read.
        s.routes["/s/live/list"] = 200 to """{"channels":[{"name":"No url","url":""}]}"""
        // The only proxy entry has an empty url, and no M3U route is set yet, so the result is an
        // empty list.
        assertEquals(emptyList<Api.Channel>(), runBlocking { Api.iptvChannels() })
        // The empty result is not cached, so the next call fetches again.
        assertEquals(null, Api.iptvCache)
        s.routes["/iptv/countries/in.m3u"] = 200 to """
            #EXTM3U
            #EXTINF:-1 tvg-id="a" tvg-logo="http://l/a.png" group-title="News;Entertainment",Star News (1080p)
            #EXTVLCOPT:http-user-agent=x
            http://s/a.m3u8
            #EXTINF:-1 group-title="",Plain, Name
            rtmp://s/skipped

            http://s/b.m3u8
            http://s/c.m3u8
        """.trimIndent()
        // Traced: the first EXTINF gives "Star News" with the quality suffix dropped and the first
        // of its semicolon-separated groups; the VLC option line is skipped. The second EXTINF's
        // name is taken after its last comma, and its empty group becomes "Other". Its info
        // carries past the rtmp line and the blank line to b.m3u8, and c.m3u8, which has no
        // EXTINF, is named "Channel".
        val list = runBlocking { Api.iptvChannels() }
        assertEquals(listOf(
            Api.Channel("Star News", "http://l/a.png", "http://s/a.m3u8", "News"),
            Api.Channel("Name", null, "http://s/b.m3u8", "Other"),
            Api.Channel("Channel", null, "http://s/c.m3u8", "Other"),
        ), list)
        // A non-empty list is cached and handed back as the same instance, with no fetch.
        assertSame(list, runBlocking { Api.iptvChannels() })
        // One hit from the empty-proxy call and one from the parsing call; the third call never
        // reaches the playlist.
        assertEquals(2, s.hits("/iptv/countries/in.m3u"))
    }

    @Test fun probeSkipsKnownChannelsAndMarksUnreachableOnesDead() {
        val known = Backend.start() + "/live/retro-dead.m3u8"
        // Marked healthy in advance; the probe must leave this entry alone although its path is
        // one the server refuses.
        Api.liveHealth[known] = true
        // Nothing listens on port 1 of the loopback address, so the connection fails and that
        // channel is recorded as false.
        runBlocking { Api.probeLive(listOf(Api.Channel("A", null, known, "G"), Api.Channel("B", null, "http://127.0.0.1:1/x.m3u8", "G"))) }
        assertEquals(mapOf(known to true, "http://127.0.0.1:1/x.m3u8" to false), Api.liveHealth.toMap())
    }
}
