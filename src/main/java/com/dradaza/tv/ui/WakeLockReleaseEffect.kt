/*
 * Undoes the keep-awake measures when a Compose disposable effect ends, releasing the wake lock
 * and clearing the window's keep-screen-on flag; either may be null.
 */
package com.dradaza.tv.ui

import android.os.PowerManager
import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

class WakeLockReleaseEffect(
    private val scope: DisposableEffectScope,
    private val lock: PowerManager.WakeLock?,
    private val window: Window?,
) : DisposableEffectResult {
    override fun dispose() {
        // Runs in its own block, so a failed release still clears the flag.
        runCatching { if (lock != null && lock.isHeld) lock.release() }
        runCatching { window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
    }
}
