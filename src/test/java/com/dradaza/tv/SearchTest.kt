package com.dradaza.tv

import androidx.activity.ComponentActivity
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dradaza.tv.state.Route
import com.dradaza.tv.ui.SearchScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Issue 10: SearchScreen as DradaZaApp composes it, against the stand-in. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w1280dp-h720dp")
class SearchTest {
    // Effects resume on the test's main thread (as on the app's UI dispatcher), where the toast can be made.
    private val effects = StandardTestDispatcher()
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>(effects)
    private val pushed = mutableListOf<Route>()
    private var backs = 0

    private fun shows(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun gone(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    @Test fun typingShowsResultsOpensDetailAndPlaysDirectHits() {
        Backend.start()
        rule.setContent {
            SearchScreen({ backs++ },
                onOpenDetail = { pushed += Route.Detail(it.id, it.type) },
                onSearchStreams = { title, srcs -> pushed += Route.Player(title, srcs, 0) },
                goto = { pushed += it })
        }
        // The popular list until two characters are typed.
        shows("Most popular search"); shows("Dhurandhar Express")
        // The screen opens the keyboard; the first Back only closes it.
        rule.mainClock.advanceTimeBy(1_000)
        back(); rule.waitForIdle(); assertEquals(0, backs)
        val field = rule.onNode(hasSetTextAction())

        // "pi": the stand-in ranks Spirit Lantern (more popular) first; the prefix match Pind Diaries comes first.
        field.performTextInput("Pi")
        shows("Results")
        rule.onNode(hasText("01") and hasClickAction()).assert(hasText("Pind Diaries"))
        rule.onNode(hasText("02") and hasClickAction()).assert(hasText("Spirit Lantern"))

        // One character: the popular list again.
        field.performTextReplacement("S")
        shows("Most popular search"); gone("Results"); shows("Dhurandhar Express")

        // A catalog title's name: it is among the results; its row opens its Detail.
        field.performTextReplacement("Signal Lost")
        shows("Results"); shows("Signal Lost (2025)")
        rule.onNode(hasText("01") and hasText("Signal Lost") and hasClickAction()).performClick()
        assertEquals(Route.Detail(1003, "movie"), pushed.last())

        // A direct hit with streams opens the Player on them.
        rule.onNode(hasText("MOVIEBOX") and hasClickAction()).performClick()
        rule.waitUntil(15_000) { pushed.last() is Route.Player }
        val p = pushed.last() as Route.Player
        assertEquals("Signal Lost", p.title)
        assertEquals(listOf("${Backend.url}/media/mb501-1080.m3u8", "${Backend.url}/media/mb501-480.mp4"), p.sources.map { it.url })

        // A direct hit without streams shows the toast and opens nothing.
        field.performTextReplacement("Ghost Harbour")
        shows("Ghost Harbour (2018)")
        // No title matches it: Down in the field reaches the direct hit.
        field.performKeyInput { pressKey(Key.DirectionDown) }
        rule.onNode(hasText("MOVIEBOX") and hasClickAction()).assertIsFocused()
        rule.onNode(hasText("MOVIEBOX") and hasClickAction()).performClick()
        rule.waitUntil(15_000) { ShadowToast.getTextOfLatestToast() == "Iske liye direct stream nahi mila" }
        assertEquals(2, pushed.size)

        // With the keyboard closed, Back leaves.
        back(); rule.waitForIdle(); assertEquals(1, backs)

        // Leaving the screen once a direct hit's lookup has started (the activity ends in a task queued behind the
        // click's): the toast is not shown after it.
        val toasts = ShadowToast.shownToastCount()
        rule.mainClock.autoAdvance = false
        rule.onNode(hasText("MOVIEBOX") and hasClickAction()).performClick()
        CoroutineScope(effects).launch { rule.activityRule.scenario.moveToState(Lifecycle.State.DESTROYED) }
        effects.scheduler.runCurrent()
        assertEquals(toasts, ShadowToast.shownToastCount())
    }
}
