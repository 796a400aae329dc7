package com.dradaza.tv.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.datasource.HttpDataSource
import com.dradaza.tv.data.Api
import com.dradaza.tv.data.AppLog
import com.dradaza.tv.state.Store

class PlayerListener(
    private val ctx: Context,
    private val title: String,
    private val sources: SnapshotStateList<Api.StreamSource>,
    private val scanKey: String?,
    private val playStartMs: Long,
    private val isPlaying: MutableState<Boolean>,
    private val started: MutableState<Boolean>,
    private val slowWarn: MutableState<Boolean>,
    private val autoNote: MutableState<String?>,
    private val index: MutableIntState,
    private val manualPick: MutableState<Boolean>,
    private val srcStartMs: MutableLongState,
    private val tracks: MutableState<Tracks?>,
    private val category: String,
    private val renderedFirst: MutableState<Boolean>,
    private val startedAtMs: MutableLongState,
    private val retryCount: MutableIntState,
    private val retryTick: MutableIntState,
    private val errorMsg: MutableState<String?>,
    private val showMenu: MutableState<Boolean>,
    private val autoTries: MutableIntState,
    private val triedMirrors: Set<Int>,
    private val rescanned: MutableState<Boolean>,
    private val rescanTick: MutableIntState,
    private val menuTab: MutableIntState
) : Player.Listener {
    override fun onIsPlayingChanged(playing: Boolean) {
        isPlaying.value = playing
        // Only the switch to playing records anything; a pause just updates isPlaying.
        if (playing) {
            started.value = true; slowWarn.value = false; autoNote.value = null
            // plays real content → remember this as the known-good server for this title
            Store.setLastGood(ctx, title, sources[index.intValue].url)
            // manual pick that actually played → remember the fingerprint
            if (manualPick.value) {
                // scanKey is split on ':' and fields 1 and 2 form the key, so "a:7:xy" saves under
                // "7:xy"; a missing field or non-numeric id skips the save.
                val parts = scanKey?.split(":")
                val id = parts?.getOrNull(1)?.toIntOrNull()
                val type = parts?.getOrNull(2)
                if (id != null && type != null) Store.setPickSig(ctx, "$id:$type", Store.sigOf(sources[index.intValue]))
            }
            val now = System.currentTimeMillis()
            val srcSec = (now - srcStartMs.longValue) / 1000.0
            val totalSec = (now - playStartMs) / 1000.0
            AppLog.i("Player", "PLAYING title='$title' idx=${index.intValue} pick=${pickKind(manualPick)} t=${"%.1f".format(srcSec)}s total=${"%.1f".format(
                totalSec
            )}s provider=${sources[index.intValue].provider} raw=${sources[index.intValue].raw} q=${sources[index.intValue].quality} url=${sources[index.intValue].url.take(160)}")
        }
    }

    override fun onTracksChanged(t: Tracks) { tracks.value = t }
    override fun onRenderedFirstFrame() {
        renderedFirst.value = true; slowWarn.value = false
        // this server actually rendered → mark it good (fast if within 12s of start)
        val p = sources.getOrNull(index.intValue)?.provider ?: ""
        // Fast means under 12 s since startedAtMs: 11,999 ms counts, 12,000 does not.
        val fast = System.currentTimeMillis() - startedAtMs.longValue < 12_000
        Store.markServer(ctx, p, category, true, fast)
    }
    override fun onPlayerError(error: PlaybackException) {
        val now = System.currentTimeMillis()
        AppLog.e("Player", "error ${error.errorCode} '${error.message}' idx=${index.intValue} pick=${pickKind(manualPick)} t=${"%.1f".format((now - srcStartMs.longValue) / 1000.0)}s src=${sources[index.intValue].url.take(120)}")
        val code = error.errorCode
        // blame this server for the category
        val prov = sources.getOrNull(index.intValue)?.provider ?: ""
        Store.markServer(ctx, prov, category, false)
        // treat as DRM when the source carries a key or the error is a DRM code
        val isDrm = sources[index.intValue].drmKey != null ||
            code == PlaybackException.ERROR_CODE_DRM_SCHEME_UNSUPPORTED ||
            code == PlaybackException.ERROR_CODE_DRM_CONTENT_ERROR ||
            code == PlaybackException.ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED ||
            code == PlaybackException.ERROR_CODE_DRM_DISALLOWED_OPERATION ||
            code == PlaybackException.ERROR_CODE_DRM_UNSPECIFIED
        // Recovery runs in a fixed order, one step per error: retry this mirror once, walk to the
        // next mirror, rescan once, then open the menu. Manual picks skip straight to the menu.
        val http = transientHttpCode(error)
        // one quick retry on a transient http error before surrendering this mirror
        if (!manualPick.value && http in 400..599 && http != 404 && retryCount.intValue < 1) {
            retryCount.intValue += 1; retryTick.intValue += 1
            errorMsg.value = null; showMenu.value = false
            autoNote.value = "Server busy hai ($http) — ek baar retry…"
            return
        }
        // auto-walk to the next mirror
        if (!manualPick.value && autoTries.intValue < sources.size) {
            val next = nextMirror(triedMirrors, sources, index)
            if (next >= 0) {
                autoTries.intValue += 1; retryCount.intValue = 0
                errorMsg.value = null
                // next is zero-based, so index 2 of 5 sources reads "3/5".
                autoNote.value = "Server nahi chala — Next server… (${next + 1}/${sources.size})"
                showMenu.value = false
                index.intValue = next
                return
            }
        }
        // out of mirrors → re-scan fresh once
        if (!manualPick.value && !rescanned.value && scanKey != null) {
            rescanned.value = true; rescanTick.intValue += 1
            errorMsg.value = null; showMenu.value = false
            autoNote.value = "Server busy hai — fresh link laa rahe hain…"
            return
        }
        // isDrm only picks the message; every unrecovered error ends here.
        errorMsg.value = if (isDrm) "Is server ka DRM is TV par support nahi — HLS server chuniye" else "Yeh server dead hai — dusra server chuniye"
        showMenu.value = true
        menuTab.intValue = 3 // open the menu for a manual pick
    }
}

// For the log line: whether the current source was picked by hand or by the auto-walk.
private fun pickKind(manualPick: MutableState<Boolean>): String = if (manualPick.value) "manual" else "auto"

// The first source after the current one (wrapping round) that has not been tried yet; -1 when all have.
private fun nextMirror(tried: Set<Int>, sources: List<Api.StreamSource>, index: MutableIntState): Int =
    (1 until sources.size).map { (index.intValue + it) % sources.size }.firstOrNull { it !in tried } ?: -1

// The HTTP status the server answered with, found in the error's causes; -1 when the error is no HTTP answer.
private fun transientHttpCode(error: PlaybackException): Int =
    generateSequence<Throwable>(error) { it.cause }
        .filterIsInstance<HttpDataSource.InvalidResponseCodeException>().firstOrNull()?.responseCode ?: -1
