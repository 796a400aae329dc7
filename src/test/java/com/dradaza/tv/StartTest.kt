/*
 * Launches MainActivity against the local backend and checks startup by its visible text: splash,
 * activation dialog with pair code and QR, licence key entry, and the quit dialog at the root.
 * Helpers poll for substring matches, since dialog texts carry more around the words checked.
 * Native graphics mode lets the first test copy the real window pixels into a PNG.
 */
package com.dradaza.tv

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dradaza.tv.data.Api
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Issue 6: MainActivity against the stand-in — splash, activation dialog, licence key, quit dialog. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w1280dp-h720dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    /**
     * Field initializers run before the rule launches the activity, so the app's first requests
     * reach a running backend.
     */
    private val backend = Backend.start()   // before the rule launches MainActivity
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun has(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * Polls for up to 20 s, since startup screens appear after network calls and splash timers.
     */
    private fun shows(text: String) = rule.waitUntil(20_000) { has(text) }

    private fun texts() = rule.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes()
        .flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    /**
     * The bitmap matches the decor view's size; PixelCopy delivers on the main looper, so idling
     * that looper lets the copy finish before the PNG is written.
     */
    private fun screenshot(f: File) {
        val w = rule.activity.window
        val bmp = Bitmap.createBitmap(w.decorView.width, w.decorView.height, Bitmap.Config.ARGB_8888)
        PixelCopy.request(w, bmp, {}, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        f.parentFile?.mkdirs(); f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test fun splashThenActivationDialogWithPairCodeAndQr() {
        // The splash first, with the dialog over it while the licence check is in force.
        rule.mainClock.autoAdvance = false   // the splash's own timers run on the test clock: hold it till the splash is seen
        shows("ARUMA")
        rule.mainClock.autoAdvance = true
        shows("ArumaTV Activation")
        // The splash goes away while the activation dialog stays.
        rule.waitUntil(20_000) { !has("ARUMA") }
        shows("Code: ")
        rule.waitUntil(20_000) { rule.onAllNodesWithContentDescription("TV Pair QR").fetchSemanticsNodes().isNotEmpty() }
        // Licence checking stays in force while the dialog is up.
        assertTrue(Api.authRequired.value)
        println("Screen texts: " + texts())
        screenshot(File("target/screenshot.png"))
    }

    @Test fun aBlankKeySendsNothingAndARefusedKeyIsShown() {
        shows("Activate Key")
        val hint = "Scan QR with Aruma Car Web"
        rule.onNodeWithText("Activate Key").performClick()
        rule.waitForIdle()
        // With an empty field the hint still shows, nothing enters the activating state, and the
        // button stays.
        assertTrue(has(hint) && !has("Activating") && has("Activate Key"))
        rule.onNode(hasSetTextAction()).performTextInput("TEST-KEY-0000")
        rule.onNodeWithText("Activate Key").performClick()
        // A typed key is sent, and the refusal is shown as text rather than closing the dialog.
        shows("Licence server unavailable")
        shows("Activate Key")   // enabled again
        assertTrue(Api.authRequired.value)
    }

    @Test fun backAtTheRootOpensTheQuitDialogWhoseQuitFinishes() {
        shows("ArumaTV Activation")
        // A TV has no touch screen: the app's view leaves touch mode, so D-pad focus works as on the device.
        rule.runOnUiThread { rule.activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0).requestFocusFromTouch() }
        // Back is pressed at most three times, and only while the quit dialog is not yet showing,
        // so a later press cannot dismiss it.
        repeat(3) {
            if (!has("App band karein?")) rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
            rule.waitForIdle()
        }
        shows("App band karein?")
        rule.onNodeWithText("Quit").performClick()
        // Choosing Quit finishes the activity, which is polled for up to 5 s.
        rule.waitUntil(5_000) { rule.activity.isFinishing }
    }
}
