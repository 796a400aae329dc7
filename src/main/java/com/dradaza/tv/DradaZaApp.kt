/*
 * Hosts the app's navigation as a back stack of routes and shows the screen for the top route,
 * with a splash, an activation dialog and an exit dialog drawn over it. All navigation goes
 * through push, pop and gotoTop, which edit one state list, so changing it recomposes into a
 * different screen. A startup effect preloads home data under a time cap and keeps the splash up
 * for a minimum time. The activation dialog polls a phone pairing session until authRequired
 * clears, and the exit dialog accepts both clicks and D-pad keys.
 */
package com.dradaza.tv

import android.content.Context
import android.graphics.Bitmap
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dradaza.tv.data.Api
import com.dradaza.tv.data.AppLog
import com.dradaza.tv.state.Route
import com.dradaza.tv.state.Store
import com.dradaza.tv.ui.ArumaSplash
import com.dradaza.tv.ui.DetailScreen
import com.dradaza.tv.ui.FilterScreen
import com.dradaza.tv.ui.HomeData
import com.dradaza.tv.ui.HomeScreen
import com.dradaza.tv.ui.LibraryScreen
import com.dradaza.tv.ui.LiveTvScreen
import com.dradaza.tv.ui.PlayerScreen
import com.dradaza.tv.ui.RowListScreen
import com.dradaza.tv.ui.SearchScreen
import com.dradaza.tv.ui.Bg
import com.dradaza.tv.ui.Surface
import com.dradaza.tv.ui.SurfaceAlt
import com.dradaza.tv.ui.TextDim
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

// sources ka order: chal sakne wale pehle, phir Hindi, server score, NetMirror, m3u8, play rank
internal fun orderNext(ctx: Context, cur: Route.Player, others: List<Api.StreamSource>): List<Api.StreamSource> =
    others.sortedWith(compareBy(
        { s -> if (!Api.canPlayAdvancedAudio() && Api.needsAdvancedAudio(s.url)) 1 else 0 },
        { s -> Api.hindiRank(s) },
        { s -> -Store.serverScore(ctx, s.provider, cur.category) },
        { s -> if (s.raw.equals("NetMirror", true) || s.provider.equals("NetMirror", true)) 0 else 1 },
        { s -> if (s.url.contains(".m3u8", true)) 0 else 1 },
        { s -> Api.playRank(s) }
    ))

@Composable
fun DradaZaApp() {
    // Captured once here, used for the home preload and for finishing the activity from the exit
    // dialog.
    val ctx = LocalContext.current
    var splashUp by remember { mutableStateOf(true) }
    // Keyed on Unit, so this runs once while DradaZaApp stays in composition; preload failures are
    // swallowed by runCatching and the 8000ms timeout caps the wait.
    LaunchedEffect(Unit) {
        val t0 = System.currentTimeMillis()
        runCatching { withTimeoutOrNull(8000) { preloadAllHomeData(ctx) } }
        // splash kam se kam 5600ms dikhe
        val remaining = 5600L - (System.currentTimeMillis() - t0)
        if (remaining > 0) delay(remaining)
        splashUp = false
        // Starts only after the splash is gone; any failure here is ignored.
        runCatching { Api.sportsHome() }
    }
    // Starts with Home and never empties because pop refuses to remove the last entry, so
    // stack.last() below always has a route.
    val stack = remember { mutableStateListOf<Route>(Route.Home) }
    // Held at the root so the value survives while other screens replace HomeScreen.
    var selectedIndex by remember { mutableIntStateOf(0) }    // tab state screen se bahar, navigation ke baad bhi bachi rahe
    var category by remember { mutableStateOf("All") }        // header category
    // Set and cleared only through the HomeScreen and Live TV callbacks passed below.
    var liveFocusUrl by remember { mutableStateOf<String?>(null) } // Live TV: the channel opened last, focused again on return
    var quit by remember { mutableStateOf(false) }            // exit dialog, Quit dabaao to hi bahar

    // The shown screen is always the last entry, so adding one switches screens on the next
    // recomposition.
    fun push(r: Route) { AppLog.i("Nav", "push ${r::class.simpleName}"); stack.add(r) }

    // Back from any screen lands here, and at the root it opens the exit dialog instead of
    // removing Home.
    fun pop() {
        AppLog.i("Nav", "pop")
        if (stack.size > 1) {
            stack.removeAt(stack.lastIndex)
            // Flags HomeData whenever a pop reveals Home again, whatever screen was removed.
            if (stack.last() is Route.Home) HomeData.restorePending = true
        } else quit = true           // root: ek baar baahar jaao to quit dialog
    }

    // root ke upar sirf dest: beech ki saari screens hata do
    fun gotoTop(dest: Route) {
        AppLog.i("Nav", "gotoTop ${dest::class.simpleName}")
        // Example: [Home, Detail, Player] with dest Search becomes [Home, Search]; the root entry
        // is always kept.
        while (stack.size > 1) stack.removeAt(stack.lastIndex)
        stack.add(dest)
    }

    Box(Modifier.fillMaxSize().background(Bg), contentAlignment = Alignment.TopStart) {
        // Each branch maps one route to its screen and wires that screen's callbacks back to push,
        // pop or gotoTop.
        when (val r = stack.last()) {
            is Route.Home -> HomeScreen(
                selectedIndex, { selectedIndex = it }, { push(it) },
                { quit = true },
                category,
                { category = it },
                liveFocusUrl,
                { liveFocusUrl = it },
                { liveFocusUrl = null })
            is Route.Detail -> DetailScreen(r.id, r.type, ::pop,
                { title, srcs, initial, poster, scanKey, cat, tmdbId, ty, season, episode ->
                    push(Route.Player(title, srcs, initial, r.type == "movie",
                        poster, scanKey, cat, tmdbId, ty, season, episode)) },
                onOpenDetail = { push(Route.Detail(it.id, it.type)) })
            is Route.Player -> androidx.compose.runtime.key(r.title, r.tmdbId, r.season, r.episode) {
                // The enclosing key block restarts when title, tmdbId, season or episode change,
                // so a new episode gets a fresh scope and player state; coroutines launched here
                // are cancelled when the block leaves composition.
                val pScope = rememberCoroutineScope()
                val pCtx = LocalContext.current
                // Non-null only for a tv route with a nonzero tmdbId and both season and episode
                // set; every other player gets null and no next-episode action.
                val onNext: ((Int, Int) -> Unit)? =
                    if (r.type == "tv" && r.tmdbId != 0 && r.season != null && r.episode != null) {
                        { season, episode ->
                            // agla episode: switchToNextEpisode streams laata hai, orderNext se sort karke
                            // current player ki jagah (NextEpisodeSources.kt)
                            pScope.launch { switchToNextEpisode(season, episode, r, stack, pCtx) }
                        }
                    } else null
                // Back from the player pops the stack like any other screen.
                PlayerScreen(r.title, r.sources, r.initial, r.movie, r.poster, r.scanKey, r.category,
                    r.tmdbId, r.type, r.season, r.episode,
                    onNextEpisode = onNext,
                    onBack = ::pop, channelUrl = r.channelUrl)
            }
            is Route.Search -> SearchScreen(::pop,
                onOpenDetail = { push(Route.Detail(it.id, it.type)) },
                onSearchStreams = { title, srcs -> push(Route.Player(title, srcs, 0)) },
                goto = ::gotoTop)
            is Route.RowList -> RowListScreen(r.id, r.title, ::pop,
                onOpen = { push(Route.Detail(it.id, it.type)) })
            is Route.Filter -> FilterScreen(::pop,
                onOpen = { push(Route.Detail(it.id, it.type)) },
                onHome = ::gotoTop)
            is Route.LiveTv -> LiveTvScreen(nav = { push(it) }, selectedGroup = category, onGroupSelected = { category = it })
            is Route.Library -> LibraryScreen(r.section, ::pop,
                onOpenDetail = { push(Route.Detail(it.id, it.type)) },
                goto = ::gotoTop)
        }
        // Overlays come after the screen inside the Box, so each draws on top in this order:
        // splash, activation, exit dialog.
        if (splashUp) ArumaSplash()
        // Auth gate — splash ke baad. Activate => dialog hat jaata hai.
        if (Api.authRequired.value) AuthDialog { Api.authRequired.value = false }
        // Exit dialog — root pe back isi ko kholta hai, Quit dabaao to hi activity band.
        if (quit) {
            // While the exit dialog is open, back closes it rather than reaching pop.
            BackHandler { quit = false }
            // If the context is not a ComponentActivity the cast yields null, so the dialog closes
            // but the app stays open.
            QuitDialog(onQuit = { quit = false; (ctx as? ComponentActivity)?.finish() },
                onCancel = { quit = false })
        }
    }
}

// Activation: license key ya phone pairing (QR/code)
@Composable
private fun AuthDialog(onDone: () -> Unit) {
    // The scope outlives each click, so activation keeps running while the button shows its busy
    // state.
    val ctx = LocalContext.current; val scope = rememberCoroutineScope()
    var key by remember { mutableStateOf("") }
    // err doubles as the status line shown under the title, for both success and failure text.
    var err by remember { mutableStateOf("Scan QR with Aruma Car Web (12M Family Pro) or enter your License Key") }
    var busy by remember { mutableStateOf(false) }
    var pairCode by remember { mutableStateOf("") }
    var qr by remember { mutableStateOf<Bitmap?>(null) }
    // Runs once; if the first session fails the effect ends with no QR or code, leaving only the
    // license key path.
    androidx.compose.runtime.LaunchedEffect(Unit) {
        var session = Api.createTvPairSession(ctx)
        if (!session.ok) return@LaunchedEffect
        pairCode = session.pairCode
        qr = Api.renderQrBitmap(session.qrText, 360)
        // poll jab tak dialog khula hai; code expire ho to naya session
        while (Api.authRequired.value) {
            kotlinx.coroutines.delay(2500)
            // Uses session.pairCode, which the renewal branch below replaces, so polling follows
            // the newest code.
            val status = Api.pollTvPair(ctx, session.pairCode)
            if (status == "paired") {
                onDone()
                return@LaunchedEffect
            }
            // If renewal fails, the old session is kept and polled again on the next pass.
            if (status == "expired") {
                val renewed = Api.createTvPairSession(ctx)
                if (renewed.ok) {
                    session = renewed
                    pairCode = renewed.pairCode
                    qr = Api.renderQrBitmap(renewed.qrText, 360)
                }
            }
        }
    }
    // A blank key is ignored; otherwise busy disables the button until the request ends.
    fun activate() {
        if (key.isBlank()) return; busy = true; err = "Activating..."
        scope.launch {
            // Any exception becomes a failed VerifyResult carrying the exception text, so the
            // failure branch handles it.
            val r = try { Api.activateLicense(ctx, key) } catch (e: Throwable) { Api.VerifyResult(false, err = e.toString()) }
            // On success busy stays true and onDone runs; on failure the message is cut to 70
            // characters, with a default if none, and busy resets to allow a retry.
            if (r.ok) { err = "Active!"; onDone() }
            else { err = r.err?.take(70) ?: "Verification failed"; busy = false }
        }
    }
    // A 90% black scrim over the whole screen keeps the dialog above the content.
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = .9f)), contentAlignment = Alignment.Center) {
        Row(Modifier.clip(RoundedCornerShape(18.dp)).background(Surface).padding(28.dp).width(740.dp),
            horizontalArrangement = Arrangement.spacedBy(28.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.width(240.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("Scan on Phone", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(10.dp))
                // A local copy lets the null check smart-cast, which the delegated qr property
                // does not allow.
                val q = qr
                if (q != null) Box(Modifier.clip(RoundedCornerShape(12.dp)).background(Color.White).padding(8.dp)) {
                    Image(q.asImageBitmap(), contentDescription = "TV Pair QR", modifier = Modifier.size(190.dp))
                } else Box(Modifier.size(190.dp).background(SurfaceAlt), contentAlignment = Alignment.Center) {
                    Text("Loading QR...", color = TextDim, fontSize = 13.sp)
                }
                Spacer(Modifier.height(8.dp))
                // The code line stays hidden until a pairing session supplies a code.
                if (pairCode.isNotBlank()) {
                    Text("Code: $pairCode", color = Color(0xFF93C5FD), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                }
            }
            // This column takes the width left after the fixed 240dp QR column.
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
            Text("ArumaTV Activation", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Text(err, color = TextDim, fontSize = 14.sp)
            Spacer(Modifier.height(16.dp))
            OutlinedTextField(value = key, onValueChange = { key = it }, placeholder = { Text("License Key") }, singleLine = true)
            Spacer(Modifier.height(16.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Clicks are disabled while busy, so one activation request runs at a time.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (busy) SurfaceAlt else Color.White)
                        .clickable(enabled = !busy) { activate() }
                        .padding(horizontal = 26.dp, vertical = 12.dp)
                ) {
                    Text(if (busy) "Please wait..." else "Activate Key", color = Color.Black, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                }
            }
            }
        }
    }
}

// ---------- Exit dialog ----------
// Root pe back isi ko kholta hai; Quit dabaao to hi bahar.
// Click aur D-pad dono: left/right se choose, Enter/center se confirm. Cancel default.
@Composable
private fun QuitDialog(onQuit: () -> Unit, onCancel: () -> Unit) {
    // Starts at 1 so a stray Enter on opening cancels rather than quits.
    var sel by remember { mutableIntStateOf(1) }   // 0 = Quit, 1 = Cancel (default)
    val q = remember { FocusRequester() }
    // The Box must hold focus to receive key events; a failed focus request is ignored.
    androidx.compose.runtime.LaunchedEffect(Unit) { runCatching { q.requestFocus() } }
    // Preview key handling on the focusable Box lets the dialog consume left, right and confirm
    // keys before any child sees them.
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = .74f))
            .focusRequester(q).focusable()
            .onPreviewKeyEvent { ev ->
                if (ev.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                when (ev.key) {
                    // 1 - sel flips between the two buttons, so from Cancel (1) either direction
                    // moves to Quit (0) and back.
                    Key.DirectionLeft, Key.DirectionRight -> { sel = 1 - sel; true }
                    // Confirm acts on the highlighted button and consumes the key; other keys
                    // return false and pass on.
                    Key.Enter, Key.NumPadEnter, Key.DirectionCenter -> { if (sel == 0) onQuit() else onCancel(); true }
                    else -> false
                }
            },
        contentAlignment = Alignment.Center
    ) {
        Column(
            Modifier.clip(RoundedCornerShape(18.dp)).background(Surface).padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("App band karein?", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Text("Bahar nikalne ke liye Quit dabayein", color = TextDim, fontSize = 15.sp)
            Spacer(Modifier.height(24.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(18.dp)) {
                // Each label is paired with the index compared against sel to decide its
                // highlight.
                listOf("Quit" to 0, "Cancel" to 1).forEach { (label, i) ->
                    val focused = sel == i
                    Box(
                        Modifier.clip(RoundedCornerShape(12.dp))
                            .background(if (focused) Color.White else SurfaceAlt)
                            .clickable {
                                // A click acts on the button pressed, whatever sel currently
                                // highlights.
                                if (i == 0) onQuit() else onCancel()
                            }
                            .padding(horizontal = 34.dp, vertical = 14.dp)
                    ) {
                        Text(label, color = if (focused) Color.Black else Color.White,
                            fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}
