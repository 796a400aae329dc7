/*
 * Drives FilterScreen through a chain of chip choices and checks, after each one, exactly which
 * titles the grid shows. Posters are identified by collecting every content description in the
 * tree. Choices build on each other: a genre or language stays selected until an "All …" chip
 * clears it, and changing the kind keeps the language. The callbacks only count back presses and
 * record the pushed routes.
 */
package com.dradaza.tv

import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties.ContentDescription
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dradaza.tv.state.Route
import com.dradaza.tv.ui.FilterScreen
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Issue 11: FilterScreen as DradaZaApp composes it, against the stand-in (names from stubs/catalog.json). */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w1920dp-h1080dp")
class FilterTest {
    /**
     * Its default dispatcher.
     */
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val pushed = mutableListOf<Route>()
    private var backs = 0

    // The names of the posters in the grid (each poster's image carries its title's name).
    private fun posters() = rule.onAllNodes(SemanticsMatcher.keyIsDefined(ContentDescription))
        .fetchSemanticsNodes().flatMap { it.config[ContentDescription] }.toSet()
    /**
     * runCatching swallows the wait's timeout, so a failure ends in the assertEquals, which shows
     * both the expected and the actual sets; comparing sets ignores order and duplicates.
     */
    private fun showsExactly(vararg names: String) {
        runCatching { rule.waitUntil(15_000) { posters() == names.toSet() } }
        assertEquals(names.toSet(), posters())
    }
    /**
     * Requiring a click action skips plain text that happens to match a chip's name.
     */
    private fun choose(chip: String) = rule.onNode(hasText(chip) and hasClickAction()).performClick()

    @Test fun choosingFiltersShowsExactlyTheMatchingTitles() {
        Backend.start()
        rule.setContent {
            FilterScreen({ backs++ }, onOpen = { pushed += Route.Detail(it.id, it.type) }, onHome = { pushed += it })
        }
        showsExactly("Dhurandhar Express", "Monsoon Letters", "Signal Lost", "Jatt Brothers", "Kaveri Nights",
            "Old Delhi Diaries", "The Last Orbit", "Paper Kites", "Spirit Lantern")
        choose("Series")
        showsExactly("Mumbai Division", "Northbound", "Pind Diaries", "Sky Blade Chronicles", "Cafe Moonlight")
        choose("Crime")
        showsExactly("Mumbai Division")
        // "All genres" clears Crime first; otherwise Japanese would combine with it.
        choose("All genres"); choose("Japanese")
        showsExactly("Sky Blade Chronicles", "Cafe Moonlight")
        // No series in Tamil: the empty state.
        choose("Tamil")
        rule.waitUntil(15_000) { rule.onAllNodesWithText("No More Data").fetchSemanticsNodes().isNotEmpty() }
        // The empty state shows no content descriptions at all.
        assertEquals(emptySet<String>(), posters())
        // A kind change keeps the language.
        choose("Movies")
        // Tamil stays selected across the kind change, which leaves one movie.
        showsExactly("Kaveri Nights")
        choose("All languages")
        // The year chips sit in a scrollable container, found by its "All years" chip; scrolling
        // brings the 2019 chip onto the screen before it is clicked.
        rule.onNode(hasScrollToNodeAction() and hasAnyDescendant(hasText("All years"))).performScrollToNode(hasText("2019"))
        choose("2019")
        showsExactly("Paper Kites")

        rule.onNode(hasContentDescription("Paper Kites")).performClick()
        assertEquals(Route.Detail(1008, "movie"), pushed.last())
        choose("History")
        // The History chip goes through onHome with the library section's route.
        assertEquals(Route.Library("history"), pushed.last())
        // The back press goes through the activity's dispatcher on the UI thread, so the screen's
        // back handler calls the first callback once.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
        assertEquals(1, backs)
    }
}
