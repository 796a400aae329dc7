/*
 * Tears down an ExoPlayer when a Compose disposable effect ends: saves the title's resume position
 * and duration through Store, then stops and empties the player, then releases it.
 */
package com.dradaza.tv.ui

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.media3.exoplayer.ExoPlayer
import com.dradaza.tv.state.Store

class PlayerReleaseEffect(
    private val scope: DisposableEffectScope,
    private val player: ExoPlayer,
    private val ctx: Context,
    private val title: String,
) : DisposableEffectResult {
    override fun dispose() {
        // persist resume point before we tear the position down
        runCatching { Store.setResumeMs(ctx, title, player.currentPosition, player.duration) }
        // Stop and clear are each wrapped on their own, so a throw in either still lets release
        // run.
        runCatching { player.stop() }
        runCatching { player.clearMediaItems() }
        // release LAST
        player.release()
    }
}
