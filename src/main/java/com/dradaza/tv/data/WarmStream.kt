package com.dradaza.tv.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import java.util.concurrent.TimeUnit

/** Opens the stream with a small ranged read so the connection is warm for the player. */
internal suspend fun warm(src: Api.StreamSource): Unit = withContext(Dispatchers.IO) {
    try {
        val req = Request.Builder().url(src.url)
            .header("Range", "bytes=0-65535").apply {
                // Source headers are applied after Range, and header() replaces, so a source Range
                // wins.
                src.headers?.forEach { (k, v) -> header(k, v) }
            }.build()
        // The derived client shares the connection pool, so the warmed connection can be reused.
        Api.http.newBuilder().readTimeout(6, TimeUnit.SECONDS).build().newCall(req).execute().use { r ->
            // Read a small slice, not the whole body.
            runCatching { r.body?.source()?.skip(16L * 1024) }
        }
    } catch (e: Exception) {
        // Best effort: a failed warm-up is ignored.
    }
}
