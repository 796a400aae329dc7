package com.dradaza.tv.ui

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.dradaza.tv.data.Api
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.delay

@Composable
internal fun TrailerWebView(
    videoId: String,
    muted: Boolean,
    playing: Boolean = true,
    modifier: Modifier = Modifier,
    onPlaying: () -> Unit = {},
    onFailed: () -> Unit = {},
) {
    val webRef = remember { mutableStateOf<WebView?>(null) }
    AndroidView(
        modifier = modifier.fillMaxSize(),
        factory = { context ->
            WebView(context).apply {
                settings.javaScriptEnabled = true
                // Required for the embed's autoplay to start without a user gesture.
                settings.mediaPlaybackRequiresUserGesture = false
                settings.domStorageEnabled = true
                isFocusable = false
                isFocusableInTouchMode = false
                // Keeps D-pad focus off the WebView and everything inside it.
                descendantFocusability = android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS
                // fixed mobile Chrome user agent for the embedded player
                settings.userAgentString =
                    "Mozilla/5.0 (Linux; Android 12; SDK4921) AppleWebKit/537.36 " +
                    "(KHTML, like Gecko) Chrome/112.0.0.0 Mobile Safari/537.36"
                setBackgroundColor(android.graphics.Color.BLACK)
                // bridge for the page's player callbacks, posted back to the UI thread
                addJavascriptInterface(object {
                    @android.webkit.JavascriptInterface fun playing() {
                        post { onPlaying() }
                    }
                    @android.webkit.JavascriptInterface fun failed() {
                        post { onFailed() }
                    }
                }, "ATV")
                webViewClient = WebViewClient()
                // The effects reach the view only through this reference and do nothing while it
                // is still null.
                webRef.value = this
            }
        },
        // Leaving the screen ends the page, its playback and the bridge.
        onRelease = { it.destroy() },
    )
    // Keyed on videoId, so a new id reloads the whole page. A blank id keeps whatever was already
    // loaded.
    LaunchedEffect(videoId) {
        if (videoId.isBlank()) return@LaunchedEffect
        // Looping YouTube iframe player filling the band without controls;
        // it reports playing/failed through the ATV bridge.
        val html = """
            <html><head><meta name="viewport" content="width=device-width,initial-scale=1">
            <style>
              html,body{margin:0;padding:0;background:#000;overflow:hidden;width:100%;height:100%}
              #wrap{position:fixed;inset:0;overflow:hidden}
              /* Fill the band completely: a 16:9 player as wide as the page,
                 centred vertically — no side gaps, no top gap. */
              #yt, #yt iframe { position:absolute !important; top:50%; left:0;
                   width:100vw !important; height:56.25vw !important;
                   transform:translateY(-50%); border:0 }
            </style></head>
            <body><div id="wrap"><div id="yt"></div></div>
            <script src="https://www.youtube.com/iframe_api"></script>
            <script>
              var p = null, muted = $muted, playing = $playing;
              function onYouTubeIframeAPIReady() {
                p = new YT.Player('yt', {
                  videoId: '$videoId',
                  playerVars: { autoplay: 1, mute: ${if (muted) 1 else 0}, controls: 0,
                    modestbranding: 1, rel: 0, playsinline: 1, loop: 1,
                    playlist: '$videoId', enablejsapi: 1, iv_load_policy: 3,
                    cc_load_policy: 0, disablekb: 1, fs: 0 },
                  events: {
                    onReady: function (e) { try { muted ? e.target.mute() : e.target.unMute(); playing ? e.target.playVideo() : e.target.pauseVideo(); } catch (x) {} },
                    onError: function () { try { ATV.failed(); } catch (x) {} },
                    onStateChange: function (e) { if (e.data === 1) { try { ATV.playing(); } catch (x) {} } }
                  }
                });
              }
              function setPlay(v) { playing = v; try { v ? p.playVideo() : p.pauseVideo(); } catch (e) {} }
              function setMute(m) { muted = m; try { m ? p.mute() : p.unMute(); } catch (e) {} }
            </script></body></html>
        """.trimIndent()
        webRef.value?.loadDataWithBaseURL("https://www.youtube-nocookie.com/", html, "text/html", "utf-8", null)
    }
    // sync playback & mute state without reloading the embed
    LaunchedEffect(playing) { delay(500); webRef.value?.evaluateJavascript("setPlay($playing)", null) }
    // These effects also fire on first composition. If the player does not exist yet, the page's
    // try/catch swallows the call, and onReady applies the state that was set last.
    LaunchedEffect(muted) { delay(300); webRef.value?.evaluateJavascript("setMute($muted)", null) }
}

/* The season's own name, or "Season N" when the name is blank or just
   repeats "Season N". */
internal fun seasonLabel(se: Api.Season): String {
    val name = se.name.trim()
    val fallback = "Season ${se.number}"
    // With number 2, both a blank name and "season 2" give "Season 2".
    return if (name.isEmpty() || name.equals(fallback, ignoreCase = true)) fallback else name
}

/* Splits a season's episodes into "Part 1", "Part 2", ... wherever two
   consecutive air dates lie 42 or more days apart. Seasons with fewer than
   four episodes, or without such a gap, stay one unnamed part. */
internal fun splitParts(eps: List<Api.Episode>): List<SeasonPart> {
    if (eps.size < 4) return listOf(SeasonPart("", eps))
    val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    // Parsed millis are divided down to whole days, so a gap of day 100 to day 142 is 42 and
    // splits, while day 100 to day 141 does not. A missing or unparsable date gives null.
    fun day(s: String?): Long? = s?.let { runCatching { fmt.parse(it)?.time }.getOrNull()?.div(86_400_000) }
    // Starts with one empty cluster so that last() always exists for the first episode.
    val clusters = mutableListOf<MutableList<Api.Episode>>(mutableListOf())
    for (i in eps.indices) {
        if (i > 0) {
            val a = day(eps[i - 1].airDate)
            val b = day(eps[i].airDate)
            // Only neighbouring episodes are compared, and a null date on either side never starts
            // a new part.
            if (a != null && b != null && b - a >= 42) clusters += mutableListOf<Api.Episode>()
        }
        clusters.last() += eps[i]
    }
    // No qualifying gap leaves one cluster, which stays unnamed like the short-season case.
    if (clusters.size < 2) return listOf(SeasonPart("", eps))
    return clusters.mapIndexed { i, part -> SeasonPart("Part ${i + 1}", part) }
}

/* Season chip of the season row: the season's label, white while focused (the caller keeps the
   focus flag and gets it through onFocus). hasPrev/hasNext tell whether chips lie on either side. */
@Composable
fun SeasonChip(hasPrev: Boolean, hasNext: Boolean, focused: Boolean, season: Api.Season,
               onFocus: (Boolean) -> Unit, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Box(modifier.onFocusChanged { onFocus(it.isFocused) }.clickable(onClick = onClick).clip(RoundedCornerShape(10.dp))
        .background(if (focused) Color.White else Surface).padding(horizontal = 15.dp, vertical = 7.dp)) {
        Text(seasonLabel(season), color = if (focused) Color.Black else TextPrimary, fontSize = 12.sp)
    }
}

/* Zooms the element by [scale] while it is focused. */
fun Modifier.focusZoom(scale: Float): Modifier = composed {
    var focused by remember { mutableStateOf(false) }
    onFocusChanged { focused = it.isFocused }.scale(if (focused) scale else 1f)
}
