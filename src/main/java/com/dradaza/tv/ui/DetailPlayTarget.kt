/*
 * Wraps reads and writes of Compose state holders in small named functions and adds two episode
 * helpers for the detail screen. playNow saves the resume pair as the title's last episode through
 * Store, then passes a tagged title, artwork, category and ids to the supplied playback callback.
 * nextTarget reads the same Store records to choose the episode a TV title should offer. Both read
 * the shared detail state, and nextTarget returns null while it is unloaded.
 */
package com.dradaza.tv.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.dradaza.tv.data.Api
import com.dradaza.tv.state.Store

/**
 * Each accessor from here down only gets or sets the holder's current value, with no checks or
 * side effects.
 */
internal fun readDetail(state: MutableState<Api.Detail?>): Api.Detail? = state.value

private fun readTitles(state: MutableState<List<Api.Title>?>): List<Api.Title>? = state.value

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

private fun readText(state: MutableState<String?>): String? = state.value

fun readIndex(state: MutableState<Int?>): Int? = state.value

internal fun readEpisodes(state: MutableState<List<Api.Episode>?>): List<Api.Episode>? = state.value

fun readIntValue(state: MutableIntState): Int = state.intValue

private fun readNames(state: MutableState<List<String>?>): List<String>? = state.value

private fun readLongValue(state: MutableLongState): Long = state.longValue

private fun readPair(state: MutableState<Pair<Int, Int>?>): Pair<Int, Int>? = state.value

private fun readToggle(state: MutableState<Boolean>): Boolean = state.value

private fun writeToggle(state: MutableState<Boolean>, v: Boolean) { state.value = v }

private fun readOther(state: MutableState<Boolean>): Boolean = state.value

private fun writeOther(state: MutableState<Boolean>, v: Boolean) { state.value = v }

private fun readThird(state: MutableState<Boolean>): Boolean = state.value

private fun writeThird(state: MutableState<Boolean>, v: Boolean) { state.value = v }

private fun readFourth(state: MutableState<Boolean>): Boolean = state.value

private fun writeFourth(state: MutableState<Boolean>, v: Boolean) { state.value = v }

private fun readCount(state: MutableState<Int>): Int = state.value
private fun writeCount(state: MutableState<Int>, v: Int) { state.value = v }

private fun readLabels(state: MutableState<List<String>?>): List<String>? = state.value
private fun readPosition(state: MutableState<Int>): Int = state.value
private fun writePosition(state: MutableState<Int>, v: Int) { state.value = v }
private fun readShown(state: MutableState<Boolean>): Boolean = state.value
private fun writeShown(state: MutableState<Boolean>, v: Boolean) { state.value = v }

private fun readLoaded(state: MutableState<Boolean>): Boolean = state.value

private fun writeLoaded(state: MutableState<Boolean>, v: Boolean) { state.value = v }

// Records the chosen episode as the last one watched and starts playback
// with a title tagged by season and episode.
internal fun playNow(
    startPlayback: (String, List<Api.StreamSource>, Int, String?, String?, String, Int, String, Int?, Int?) -> Unit,
    tmdbId: Int,
    type: String,
    state: MutableState<Api.Detail?>,
    resume: MutableState<Pair<Int, Int>?>,
    ctx: Context,
    list: List<Api.StreamSource>,
    initial: Int,
    scanKey: String
) {
    // With no detail loaded the base title is empty, yet the save and playback below still run.
    val baseTitle = state.value?.title?.name ?: ""
    resume.value?.let { Store.setLastEp(ctx, baseTitle, it.first, it.second) }
    // With name "Show" and resume (1, 3) the title becomes "Show · S1E3"; a null resume adds
    // nothing and passes null season and episode.
    val numbered = resume.value?.let { ep -> " · S${ep.first}E${ep.second}" }.orEmpty()
    val epTitle = baseTitle + numbered
    // Artwork prefers the backdrop and falls back to the poster; it is null when detail is null.
    startPlayback(
        epTitle, list, initial,
        state.value?.let { d -> d.title.backdrop ?: d.title.poster },
        scanKey, Api.categoryOf(state.value?.title),
        tmdbId, type, resume.value?.first, resume.value?.second,
    )
}

// Picks the episode to offer for a TV title: the last watched one to resume,
// or the next one once it is nearly finished. The flag tells whether to resume.
internal fun nextTarget(
    kind: String,
    ctx: Context,
    state: MutableState<Api.Detail?>,
    ep: MutableState<Int?>,
    episodes: MutableState<List<Api.Episode>?>
): Triple<Int, Int, Boolean>? {
    if (kind != "tv") return null
    val name = state.value?.title?.name ?: return null
    val last = Store.lastEp(ctx, name)
    // Without a stored last episode, season ep (default 1) is scanned and the last listed episode
    // with any saved progress is used; no list or no match returns null.
    val (curS, curE) = last ?: run {
        val s = ep.value ?: 1
        val ls = episodes.value?.mapNotNull { e ->
            Store.epProgress(ctx, name, s, e.episode)?.let { s to e.episode }
        }
        ls?.lastOrNull() ?: return null
    }
    val progress = Store.epProgress(ctx, name, curS, curE)
    // Progress of 0.95 or more counts as finished: last S2E5 at 0.97 with episodes 1–10 gives (2,
    // 6, false), while 0.5 or no progress gives (2, 5, true).
    if (progress != null && progress >= 0.95f) {
        val eps = episodes.value ?: return Triple(curS, curE, false)
        // The first episode in list order numbered above the current one is taken, so the list's
        // order decides what comes next.
        val next = eps.firstOrNull { it.episode > curE }
            ?: return Triple(curS, curE, false) // season done — stay
        return Triple(curS, next.episode, false)
    }
    return Triple(curS, curE, true)
}
