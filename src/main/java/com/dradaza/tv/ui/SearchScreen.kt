/*
 * Implements a TV search screen: a query field with a ten-row suggestion list on the left, and a
 * poster grid followed by MovieBox hits on the right. Each change to q restarts a keyed effect
 * that debounces, queries Api.search and Api.movieBoxSearch in parallel, and ranks the title
 * results. Both the grid and the suggestion list are derived from related, results and popular.
 * Inside SearchScreen, imeOpen is set only by showIme and hideIme, so Back can choose between
 * closing the keyboard and leaving. Three FocusRequesters link the query field, the first
 * suggestion row and the first grid card so the D-pad can move between them.
 */
package com.dradaza.tv.ui

import android.app.Activity
import android.content.Context
import android.os.IBinder
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.dradaza.tv.data.Api
import com.dradaza.tv.state.Route
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

@Composable
fun SearchScreen(
    onBack: () -> Unit,
    onOpenDetail: (Api.Title) -> Unit,
    onSearchStreams: (String, List<Api.StreamSource>) -> Unit = { _, _ -> },
    goto: (Route) -> Unit,
) {
  // ctx is used for the input method service, the Activity window token, Toasts, and the
  // Api.movieBoxStreams call.
  val ctx = LocalContext.current
  // Coroutines launched here are cancelled when SearchScreen leaves composition, and the
  // ensureActive check in the MovieBox click relies on that.
  val scope = rememberCoroutineScope()

  // Focus targets: the query field and the result grid.
  val cardFocus = remember { FocusRequester() }
  // Attached to grid index 0: the first title card, or the first MovieBox card when there are no
  // title cards. Requesting focus on an unattached requester fails, which is why every request is
  // wrapped in runCatching.
  val poplistFocus = remember { FocusRequester() }
  // May be null, so every use goes through a safe call.
  val keyboardController = LocalSoftwareKeyboardController.current

  // The soft keyboard is hidden both through the keyboard controller and
  // through InputMethodManager directly. imeOpen tracks whether it was shown.
  val imm = remember { ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager }
  // Records the last show or hide request, not what the IME really displays, and starts at false
  // on each new composition.
  var imeOpen by remember { mutableStateOf(false) }

  // The query survives leaving and returning to this screen.
  var q by rememberSaveable { mutableStateOf("") }
  // null means not loaded yet; an empty list means the load failed or returned nothing.
  var popular by remember { mutableStateOf<List<Api.Title>?>(null) }

  // Live title results; null while no search is active.
  var results by remember { mutableStateOf<List<Api.Title>?>(null) }

  // MovieBox hits for the current query.
  var mbResults by remember { mutableStateOf<List<Api.MbHit>>(emptyList()) }

  // Title of the MovieBox hit whose streams are currently loading.
  var mbLoading by remember { mutableStateOf<String?>(null) }

  // "More like …" recommendations; when set they replace the grid contents.
  var related by remember { mutableStateOf<List<Api.Title>?>(null) }

  // Because popular uses plain remember, it is null on every fresh composition, so the trending
  // fetch runs each time the screen is entered. A failure leaves an empty grid under the popular
  // heading.
  LaunchedEffect(Unit) { if (popular == null) popular = runCatching { Api.trending("movie") }.getOrDefault(emptyList()) }

  // Anchor title of the "More like …" heading.
  var relatedOf by remember { mutableStateOf<String?>(null) }

  var suggOpen by remember { mutableStateOf(false) }
  // Attached only to the first suggestion row; when the list is empty, requests fail and callers
  // fall back to poplistFocus.
  val suggFocus = remember { FocusRequester() }

  // Search both sources once the user stops typing; no Enter needed.
  LaunchedEffect(q) {
    // Any edit clears the "More like" view immediately, before the debounce.
    related = null
    relatedOf = null
    // "a" clears results, so suggestions and the grid fall back to popular; "ab" goes on to
    // search. A blank query of any length also clears.
    if (q.isBlank() || q.length < 2) {
      results = null
      mbResults = emptyList()
      return@LaunchedEffect
    }
    // The effect is keyed on q, so each keystroke cancels the running coroutine during this delay.
    // Only a query left unchanged for 350 ms reaches the network, and both async calls are
    // cancelled along with the effect.
    kotlinx.coroutines.delay(350)  // debounce
    // Fire both sources in parallel.
    val tmdbDeferred = async { runCatching { Api.search(q) }.getOrDefault(emptyList()) }
    // Each source collapses its own failure to an empty list, so one failing source does not hide
    // the other.
    val mbDeferred = async { runCatching { Api.movieBoxSearch(q) }.getOrDefault(emptyList()) }
    // Exact name match first, then names starting with the query.
    val ql = q.trim().lowercase()
    // Example for "dune": "Dune Part Two" 8.2 gets keys (1,0), "Dune" 7.9 gets (0,0), and "The
    // Dune" 9.0 gets (1,1). The order is Dune, Dune Part Two, The Dune; rating only breaks ties
    // between equal key pairs.
    results = tmdbDeferred.await().sortedWith(
        compareBy<Api.Title>(
          { if (it.name.trim().lowercase() == ql) 0 else 1 },
          { if (it.name.lowercase().startsWith(ql)) 0 else 1 },
        ).thenByDescending { it.rating }
    )
    // Awaited after the titles, so the grid updates twice: first title results, then the MovieBox
    // section.
    mbResults = mbDeferred.await()
  }

  // Returns null when ctx is not an Activity or the window is not attached; the IMM call is then
  // skipped.
  fun imeToken(): IBinder? = (ctx as? Activity)?.window?.decorView?.windowToken

  // Some TV IMEs ignore the keyboard controller, so the window token is
  // used as well.
  fun hideIme() {
    // The flag is cleared first, so Back treats the keyboard as closed even if both hide calls
    // fail.
    imeOpen = false
    runCatching { keyboardController?.hide() }
    runCatching { imeToken()?.let { imm.hideSoftInputFromWindow(it, 0) } }
  }

  // Showing goes only through the controller, unlike hiding.
  fun showIme() {
    imeOpen = true
    runCatching { keyboardController?.show() }
  }

  // Back works in two stages: while imeOpen is true it only hides the keyboard, and the next Back
  // calls onBack.
  BackHandler {
    if (imeOpen) {
      // IME open → close only the keyboard and move focus into the lists.
      hideIme()
      // Falls back to the grid when there is no suggestion row to focus.
      runCatching { suggFocus.requestFocus() }
          .onFailure { runCatching { poplistFocus.requestFocus() } }
    } else {
      onBack()
    }
  }

  // Focus the query field and open the keyboard once the screen is shown.
  LaunchedEffect(keyboardController) {
    // Keyed on keyboardController, so it runs on first composition and again if the controller
    // instance changes. Focus is requested only after the first delay, and gaining focus already
    // calls showIme, so the later showIme repeats that request.
    delay(200)
    cardFocus.requestFocus()
    delay(400)
    showIme()
  }

  // TopBar on top; below it, a 300 dp query column and a grid taking the remaining width.
  Column(Modifier.fillMaxSize().background(Bg)) {
    // Search is a no-op here because this screen is the search destination.
    TopBar(
      onSearch = {},
      onFilter = { goto(Route.Filter) },
      onHistory = { goto(Route.Library("history")) },
      onWatchlist = { goto(Route.Library("watchlist")) },
    )
    // weight(1f) gives this row all the height left under TopBar.
    Row(Modifier.fillMaxWidth().weight(1f).padding(horizontal = 24.dp, vertical = 8.dp)) {
      Column(Modifier.width(300.dp)) {
        TextField(
          value = q,
          onValueChange = { q = it },
          modifier = Modifier
              .fillMaxWidth()
              .onPreviewKeyEvent { e ->
                // D-pad navigation out of the query box.
                if (e.type == KeyEventType.KeyDown) {
                  // Returning true consumes the key, so default focus traversal does not move
                  // focus a second time.
                  when (e.key) {
                    // Down goes to the suggestions only when a search produced results; with null
                    // or empty results it goes straight to the grid.
                    Key.DirectionDown -> {
                      // Close the IME first so the focus request below takes.
                      hideIme()
                      // Suggestions if there are results, otherwise the grid.
                      if (!results.isNullOrEmpty()) {
                        suggOpen = true
                        runCatching { suggFocus.requestFocus() }
                            .onFailure { runCatching { poplistFocus.requestFocus() } }
                      } else {
                        runCatching { poplistFocus.requestFocus() }
                      }
                      true
                    }
                    // Consuming Right sends focus to the grid rather than moving the text cursor.
                    Key.DirectionRight -> {
                      hideIme()
                      runCatching { poplistFocus.requestFocus() }
                      true
                    }
                    else -> {
                      // Center and Enter are matched on the native key code.
                      val code = e.nativeKeyEvent.keyCode
                      if (code == android.view.KeyEvent.KEYCODE_DPAD_CENTER ||
                          code == android.view.KeyEvent.KEYCODE_ENTER) {
                        hideIme()
                        runCatching { poplistFocus.requestFocus() }
                        true
                      } else false
                    }
                  }
                } else false
              }
              .focusRequester(cardFocus)
              .onFocusChanged { st ->
                if (st.isFocused) {
                  // Fires on every focus gain, including the startup request and returning up from
                  // the lists, so the keyboard is requested again each time.
                  suggOpen = true
                  showIme()
                }
              },
          placeholder = { Text("Search") },
          singleLine = true,
          shape = RoundedCornerShape(24.dp),
          colors = TextFieldDefaults.colors(
            focusedTextColor = Color.White,
            unfocusedTextColor = Color.White,
            focusedContainerColor = Surface,
            unfocusedContainerColor = Surface,
            disabledContainerColor = Surface,
            cursorColor = Color.White,
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent,
            disabledIndicatorColor = Color.Transparent,
            disabledTextColor = TextDim,
            errorTextColor = Color.White,
          ),
          // Searching is driven by LaunchedEffect(q); the IME action only
          // closes the keyboard and moves focus.
          keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
          keyboardActions = KeyboardActions(
            onDone = {
              hideIme()
              runCatching { poplistFocus.requestFocus() }
                 .onFailure { runCatching { suggFocus.requestFocus() } }
            },
          ),
        )
        Spacer(Modifier.height(16.dp))
        // Uses up to 10 results, or popular while results is null. An empty result list gives no
        // suggestions, because ?: only replaces null.
        val suggestions = (results ?: (popular ?: emptyList())).take(10)
        LazyColumn {
          // Labels come from the index: idx 0 shows "01" and idx 9 shows "10".
          itemsIndexed(suggestions) { idx, s ->
            var focused by remember { mutableStateOf(false) }
            Row(verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .then(if (idx == 0) Modifier.focusRequester(suggFocus) else Modifier)
                    .onFocusChanged { focused = it.isFocused }
                    .onPreviewKeyEvent { e ->
                      if (e.type == KeyEventType.KeyDown && e.key == Key.DirectionRight) {
                        // Right from any suggestion row jumps to the first grid card.
                        runCatching { poplistFocus.requestFocus() }
                        true
                      } else false
                    }
                    .clickable {
                      hideIme()
                      // The keyboard is hidden before navigating to the detail screen.
                      onOpenDetail(s)
                    }
                    .padding(vertical = 6.dp)) {
              Text("%02d".format(idx + 1), color = TextDim, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                   modifier = Modifier.width(40.dp))
              Text(s.name, color = if (focused) Color.White else TextPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium,
                   maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
            }
          }
        }
      }
      Column(Modifier.weight(1f).padding(start = 24.dp)) {
        // Example: with related null and results an empty list, the heading is "Results" over an
        // empty title grid, not the popular titles.
        val heading = when {
          related != null -> "More like ${relatedOf ?: ""}"
          results == null -> "Most popular search"
          else -> "Results"
        }
        Text(heading, color = TextPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        // Recommendations first, else live results, else trending.
        val plainItems = (related ?: results ?: (popular ?: emptyList()))
        LazyVerticalGrid(
          columns = GridCells.Adaptive(150.dp),
          contentPadding = PaddingValues(bottom = 24.dp),
          horizontalArrangement = Arrangement.spacedBy(14.dp),
          verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
          itemsIndexed(plainItems) { idx, t ->
            PosterCard(
              t,
              onOpen = { onOpenDetail(t) },
              modifier = if (idx == 0) Modifier.focusRequester(poplistFocus) else Modifier,
            )
          }
          // The first MovieBox card carries poplistFocus when no title card does.
          if (mbResults.isNotEmpty()) {
            // Full-width header above the MovieBox hits.
            item(span = { GridItemSpan(maxLineSpan) }) {
              Text("MovieBox", color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            }
            // Cards are matched to mbLoading by title, so hits sharing a title all show the
            // spinner.
            itemsIndexed(mbResults) { idx, hit ->
              MbPosterCard(hit = hit, loading = mbLoading == hit.title,
                modifier = if (idx == 0 && plainItems.isEmpty()) Modifier.focusRequester(poplistFocus) else Modifier, onClick = {
                scope.launch {
                  // Marking the hit recomposes its card with the spinner overlay before the lookup
                  // suspends.
                  mbLoading = hit.title
                  // A failed lookup counts as no streams and shows the toast instead.
                  val sources = runCatching { Api.movieBoxStreams(ctx, hit) }.getOrDefault(emptyList())
                  // Leaving the screen cancels the lookup: nothing is shown or opened then.
                  ensureActive()
                  // Reached only when the lookup finished while still composed, so the spinner is
                  // cleared before showing a result.
                  mbLoading = null
                  // With the default onSearchStreams, a successful lookup has no visible effect.
                  if (sources.isEmpty()) Toast.makeText(ctx, "Iske liye direct stream nahi mila", Toast.LENGTH_SHORT).show()
                  else onSearchStreams(hit.title, sources)
                }
              })
            }
          }
        }
      }
    }
  }
}

/**
 * Renders one MovieBox hit as a 140×210 zoomable cover with a spinner overlay, a corner badge and
 * a title line below. Layers are drawn in order: cover or placeholder, dimming spinner, badge,
 * then the zoom border, so the badge and border stay undimmed on top.
 */
@Composable
internal fun MbPosterCard(hit: Api.MbHit, loading: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
  Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
    ZoomCell(width = 140.dp, height = 210.dp, onClick = onClick) { zoomed ->
      Box(Modifier.matchParentSize().clip(RoundedCornerShape(8.dp)).background(Surface), contentAlignment = Alignment.Center) {
        val cover = hit.cover
        if (cover != null) {
          AsyncImage(model = cover, contentDescription = hit.title, modifier = Modifier.matchParentSize(), contentScale = ContentScale.Crop)
        } else {
          // Placeholder shown when the hit has no cover.
          Text("🎬", fontSize = 30.sp)
        }
        // Spinner while this hit's streams are loading.
        if (loading) {
          // A 60% black layer dims the cover under the spinner.
          Box(Modifier.matchParentSize().background(Color.Black.copy(alpha = 0.6f)), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(modifier = Modifier.size(28.dp), color = GoldText, strokeWidth = 2.dp)
          }
        }
        // MOVIEBOX badge in the top-left corner.
        Box(Modifier.align(Alignment.TopStart).padding(6.dp).clip(RoundedCornerShape(4.dp)).background(Color(0xCC7B2DFF)).padding(horizontal = 6.dp, vertical = 2.dp)) {
          Text("MOVIEBOX", color = Color.White, fontSize = 9.sp, fontWeight = FontWeight.Bold)
        }
        // The border follows ZoomCell's zoomed flag and is drawn last, over the badge.
        if (zoomed) Box(
          Modifier
            .matchParentSize()
            .border(2.dp, Color.White, RoundedCornerShape(8.dp)),
        )
      }
    }
    Spacer(Modifier.height(6.dp))
    // A year of 2021 gives "Title (2021)"; a null year shows the bare title, cut to one line with
    // an ellipsis.
    Text(hit.title + (hit.year?.let { " ($it)" } ?: ""), color = TextPrimary, fontSize = 12.sp, overflow = TextOverflow.Ellipsis, maxLines = 1, modifier = Modifier.width(140.dp))
  }
}

// hideIme for the actions built outside SearchScreen (TitleClickListener, searchScreenAction): the same steps on captured state.
internal fun hideIme(imeVisible: MutableState<Boolean>, keyboard: SoftwareKeyboardController?, context: Context, imm: InputMethodManager?) {
  // Same order as the local hideIme: the flag first, then the controller, then the window token.
  imeVisible.value = false
  runCatching { keyboard?.hide() }
  // imm is nullable here, so the token call is skipped when it is absent.
  runCatching { (context as? Activity)?.window?.decorView?.windowToken?.let { imm?.hideSoftInputFromWindow(it, 0) } }
}

// SearchScreen's Back action on captured state: close the keyboard first, else leave.
internal fun searchScreenAction(onBack: () -> Unit, imeOpen: MutableState<Boolean>, keyboard: SoftwareKeyboardController?, context: Context,
                                imm: InputMethodManager?, suggFocus: FocusRequester, poplistFocus: FocusRequester) {
  // Same two-stage logic as the BackHandler, reading and writing the flag through the passed
  // MutableState.
  if (imeOpen.value) {
    hideIme(imeOpen, keyboard, context, imm)
    runCatching { suggFocus.requestFocus() }.onFailure { runCatching { poplistFocus.requestFocus() } }
  } else onBack()
}
