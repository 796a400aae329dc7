package com.dradaza.tv

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dradaza.tv.data.Api
import com.dradaza.tv.state.Route
import com.dradaza.tv.state.Store
import com.dradaza.tv.ui.LibraryScreen
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Issue 12: LibraryScreen as DradaZaApp composes it (gotoTop swaps the section), titles from the stand-in. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w1920dp-h1080dp")
class LibraryTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val pushed = mutableListOf<Route>()
    private var backs = 0

    private fun shows(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun gone(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    private fun ids(key: String) = Store.get(ctx, key).map { it.id }

    @OptIn(ExperimentalTestApi::class, androidx.compose.ui.ExperimentalComposeUiApi::class)
    @Test fun savedTitlesShowRemoveOpenAndBack() {
        Backend.start()
        val (div, kites) = runBlocking { Api.search("Mumbai Division").single() to Api.search("Paper Kites").single() }
        Store.toggle(ctx, "watchlist", div); Store.toggle(ctx, "watchlist", kites)
        Store.addHistory(ctx, kites); Store.setResumeMs(ctx, kites.name, 90_000L, 3_600_000L)
        var section by mutableStateOf("watchlist")
        rule.setContent {
            // A TV: key input mode (under touch mode posters take no focus).
            val im = LocalInputModeManager.current
            LaunchedEffect(Unit) { im.requestInputMode(InputMode.Keyboard) }
            LibraryScreen(section, { backs++ },
                onOpenDetail = { pushed += Route.Detail(it.id, it.type) },
                goto = { pushed += it; if (it is Route.Library) section = it.section })
        }
        shows("Watch List"); shows("Mumbai Division"); shows("Paper Kites")
        rule.onNodeWithContentDescription("Mumbai Division").assertExists()   // its poster
        rule.onNodeWithContentDescription("Paper Kites").assertExists()

        // ✕ under the second poster (Mumbai Division; Paper Kites was toggled on last, so it is first).
        rule.onAllNodesWithText("✕")[1].performClick()
        gone("Mumbai Division")
        assertEquals(listOf(1008), ids("watchlist"))
        // MENU on the focused (first) poster removes it too; the empty section shows the empty state.
        rule.mainClock.advanceTimeBy(500)   // the screen's auto-focus on the first poster
        rule.onRoot().performKeyInput { pressKey(Key.Menu) }
        shows("Tap 'Add List' on any title to save it here")
        assertEquals(emptyList<Int>(), ids("watchlist"))

        // History from the top bar: the title with its resume bar; its poster opens its Detail.
        rule.onNode(hasText("History") and hasClickAction()).performClick()
        shows("Paper Kites"); shows("1:30 / 1:00:00")
        rule.onNodeWithContentDescription("Paper Kites").performClick()
        assertEquals(Route.Detail(1008, "movie"), pushed.last())
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
        assertEquals(1, backs)
    }

    @Test fun storeListRules() {
        fun t(id: Int) = Api.Title(id, "movie", "T$id", "2020", "", "/p$id.jpg", null)
        // toggle: on at the front, off again; remove: only the matching id.
        Store.toggle(ctx, "watchlist", t(1)); Store.toggle(ctx, "watchlist", t(2))
        assertEquals(listOf(2, 1), ids("watchlist"))
        Store.toggle(ctx, "watchlist", t(2))
        assertEquals(listOf(1), ids("watchlist"))
        Store.remove(ctx, "watchlist", 9)
        assertEquals(listOf(1), ids("watchlist"))
        Store.remove(ctx, "watchlist", 1)
        assertEquals(emptyList<Int>(), ids("watchlist"))
        // addHistory: newest first, a replayed title moves to the front once, at most 50 kept.
        Store.addHistory(ctx, t(1)); Store.addHistory(ctx, t(2)); Store.addHistory(ctx, t(1))
        assertEquals(listOf(1, 2), ids("history"))
        (3..60).forEach { Store.addHistory(ctx, t(it)) }
        assertEquals((60 downTo 11).toList(), ids("history"))
    }
}
