/*
 * Picks stream servers for a title and hands an ordered list to playNow, plus two small helpers
 * for focus-or-act and trailer stepping. openServers first tries a fresh cached scan and plays it
 * at once while a detached IO coroutine rescans and saves. Without one it runs a fast scan, then
 * the cached scan, then a full scan, toggling preparing and prepNote for the UI. The cached and
 * cold paths both sort through openServersOrdered, whose comparator ranks earlier keys above later
 * ones.
 */
package com.dradaza.tv.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.dradaza.tv.data.Api
import com.dradaza.tv.state.Store
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Orders found sources for playback, best candidates first. */
private fun openServersOrdered(
    pickSig: String?, good: String?, context: android.content.Context,
    detail: androidx.compose.runtime.MutableState<Api.Detail?>,
    list: List<Api.StreamSource>,
): List<Api.StreamSource> = list.sortedWith(
    compareBy<Api.StreamSource>(
        { Api.printRank(it) },
        { if (!Api.canPlayAdvancedAudio() && Api.needsAdvancedAudio(it.url)) 1 else 0 },
        { if (pickSig != null && Store.sigOf(it) == pickSig) 0 else 1 },
        { if (it.url == good && Api.playable(it)) 0 else 1 },
        { Api.hindiRank(it) },
        { -Store.serverScore(context, it.provider, Api.categoryOf(detail.value?.title)) },
        { if (it.raw.equals("NetMirror", true) || it.provider.equals("NetMirror", true)) 0 else 1 },
        { if (it.url.contains(".m3u8", true) || it.url.contains("m3u8", true)) 0 else 1 },
        { -Api.qualityRank(it) },
        { Api.playRank(it) },
    ),
)

/**
 * Fills pendingEp, reads cache and preferences synchronously, then either returns early on the
 * cached path or launches the cold scan in scope.
 */
fun openServers(
    id: Int,
    type: String,
    context: android.content.Context,
    scope: kotlinx.coroutines.CoroutineScope,
    pendingEp: androidx.compose.runtime.MutableState<Pair<Int, Int>?>,
    detail: androidx.compose.runtime.MutableState<Api.Detail?>,
    onPlay: (String, List<Api.StreamSource>, Int, String?, String?, String, Int, String, Int?, Int?) -> Unit,
    preparing: androidx.compose.runtime.MutableState<Boolean>,
    prepNote: androidx.compose.runtime.MutableState<String>,
    season: Int? = null,
    episode: Int? = null,
) {
    // An episode is only remembered when both season and episode are given; otherwise any earlier
    // pending episode is cleared.
    pendingEp.value = if (season != null && episode != null) Pair(season, episode) else null
    val scanKey = Store.scanKey(id, type, season, episode)
    // A stale scan becomes null here, so it takes the cold path just like a missing one.
    val cachedScan = Store.loadScan(context, scanKey)
        ?.takeIf { Api.looksFresh(it) }
    val good = Store.lastGood(context, detail.value?.title?.name ?: "")
    val pickSig = Store.pickSig(context, "$id:$type")
    if (!cachedScan.isNullOrEmpty()) {
        // Fast path: instant server picker from the cached scan.
        detail.value?.title.let {
            Store.recordPrint(context, it, cachedScan)
        }
        // Index 0 is the best entry after sorting, so playback starts with the top-ranked source.
        playNow(
            onPlay, id, type, detail, pendingEp, context,
            openServersOrdered(pickSig, good, context, detail, cachedScan), 0, scanKey,
        )
        // Silently refresh in background so next open is even fresher.
        CoroutineScope(kotlinx.coroutines.Dispatchers.IO).launch {
            // Refresh failures are swallowed; the user is already playing from the older cached
            // list.
            runCatching {
                val fresh = Api.scanCached(id, type, season, episode)
                Store.saveScan(context, scanKey, fresh.flatMap { it.sources })
            }
        }
        return
    }
    // Cold: show QUICK servers first so playback can start immediately.
    preparing.value = true
    prepNote.value = "Server dhundh rahe hain…"
    scope.launch {
        // The quick list is played but not saved; only the full scan launched below is written to
        // the cache.
        val quick = Api.scanFast(id, type, season, episode).flatMap { it.sources }
        val list: List<Api.StreamSource>
        if (quick.isNotEmpty()) {
            list = quick
            prepNote.value = "Picture shuru ho rahi hai…"
            CoroutineScope(kotlinx.coroutines.Dispatchers.IO).launch {
                runCatching {
                    val full = Api.scanCached(id, type, season, episode)
                    Store.saveScan(context, scanKey, full.flatMap { it.sources })
                }
            }
        } else {
            prepNote.value = "Poora server list aa raha hai…"
            // ifEmpty is inline, so the 2500 ms delay and the fallback scan run inside this
            // coroutine and only when the cached scan returns no sources.
            list = Api.scanCached(id, type, season, episode)
                .flatMap { it.sources }
                .ifEmpty {
                    delay(2500)
                    Api.scan(id, type, season, episode, false, true, false).flatMap { it.sources }
                }
            // The result is saved before the empty check, so an empty list is stored too.
            Store.saveScan(context, scanKey, list)
        }
        // Cleared before the empty check so the preparing state ends whether or not a server was
        // found.
        preparing.value = false
        if (list.isEmpty()) {
            Toast.makeText(context, "Is title ke liye koi server nahi mila", Toast.LENGTH_LONG).show()
            // Returns without calling playNow; pendingEp keeps whatever was set above.
            return@launch
        }
        detail.value?.title.let { Store.recordPrint(context, it, list) }
        playNow(
            onPlay, id, type, detail, pendingEp, context,
            openServersOrdered(pickSig, good, context, detail, list), 0, scanKey,
        )
    }
}

/** Runs [action] when [ready] is set, otherwise moves focus to [requester]. */
private fun actOrFocus(
    action: () -> Unit,
    ready: MutableState<Boolean>,
    requester: FocusRequester,
) {
    if (ready.value) {
        action()
    } else {
        // A failed focus request is ignored rather than thrown.
        runCatching { requester.requestFocus() }
    }
}

/** Advances to the next trailer, then to alternative trailer keys, then marks trailers as used up. */
private fun nextTrailer(
    detail: Api.Detail,
    scope: CoroutineScope,
    trailerIndex: MutableState<Int>,
    altKeys: MutableState<List<String>>,
    altIndex: MutableState<Int>,
    trailersDone: MutableState<Boolean>,
    trailerPlaying: MutableState<Boolean>,
) {
    // With three trailer keys and index 2, 3 < 3 is false, so control moves on to the alternative
    // keys.
    if (trailerIndex.value + 1 < detail.trailerKeys.size) {
        trailerIndex.value = trailerIndex.value + 1
    } else if (altKeys.value.isEmpty()) {
        // Load alternative trailer keys once the title's own trailers are used up; none at all
        // ends the trailers.
        scope.launch { Api.altTrailerKeys(detail).let { if (it.isEmpty()) trailersDone.value = true else altKeys.value = it } }
    } else if (altIndex.value + 1 < altKeys.value.size) {
        // Alternative keys are stepped only after the title's own keys are exhausted and a
        // non-empty alternative list has loaded.
        altIndex.value = altIndex.value + 1
    } else {
        trailersDone.value = true
    }
    // Runs in every branch, including the asynchronous load, so the player stops before the next
    // key or the done flag takes effect.
    trailerPlaying.value = false
}
