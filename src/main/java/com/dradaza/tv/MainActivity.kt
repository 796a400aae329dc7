package com.dradaza.tv

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.view.WindowCompat
import com.dradaza.tv.data.Api
import com.dradaza.tv.data.AppLog
import com.dradaza.tv.state.Store
import java.io.File

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // File logger BEFORE anything else — capture every diagnostic from here on.
        AppLog.init(this)
        // Restore the session before any Api call fires.
        Api.initAuth(this)

        // Log any uncaught exception, then hand it to the previous handler
        // so the process still crashes normally.
        val priorHandler = Thread.getDefaultUncaughtExceptionHandler()
        // If there was no prior handler, the crash is only logged here and nothing else handles
        // it.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            AppLog.e("Crash", "Uncaught on ${thread.name}", throwable)
            AppLog.flush()
            priorHandler?.uncaughtException(thread, throwable)
        }

        AppLog.i("App", "start")

        // Diagnostics only: any exception here is swallowed, so a failure cannot block startup.
        runCatching {
            // Wipe old scan caches.
            Store.purgePrefScans(this)
            // Diagnostic: how big is the prefs file, and which keys are largest?
            val prefsFile = File(filesDir.parentFile, "shared_prefs/dradaza.xml")
            // Integer division truncates, so a 1,500-byte file logs as 1KB.
            val sizeKb = prefsFile.length() / 1024
            val heapMax = Runtime.getRuntime().maxMemory()
            // Shifting right by 20 divides by 1,048,576, so 268,435,456 bytes logs as 256MB.
            val heapMb = heapMax shr 20
            AppLog.i("Mem", "prefs=${sizeKb}KB heapMax=${heapMb}MB")
            // Find the 6 largest keys in the prefs.
            val p = getSharedPreferences("dradaza", MODE_PRIVATE)
            // Size is the value's string length in characters, not bytes. Values under 1024
            // characters log as 0KB.
            val biggest = p.all.entries
                .map { it.key to (it.value?.toString()?.length ?: 0) }
                .sortedByDescending { it.second }
                .take(6)
                .joinToString { "${it.first}=${it.second/1024}KB" }
            AppLog.i("Mem", "top: $biggest n=${p.all.size}")
        }

        // Draw edge-to-edge behind the system bars.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        setContent {
            DradaZaApp()
        }
    }
}
