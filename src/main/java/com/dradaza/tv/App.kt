package com.dradaza.tv

import android.app.Application
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.memory.MemoryCache

/**
 * Custom app class so Coil's image loader uses a fixed-size memory cache.
 */
class App : Application(), ImageLoaderFactory {
    /**
     * Coil asks for this loader when one is first needed; its memory cache is capped at 32 × 1024
     * × 1024 = 33,554,432 bytes.
     */
    override fun newImageLoader(): ImageLoader {
        return ImageLoader.Builder(this)
            // No crossfade transitions.
            .crossfade(false)
            .memoryCache {
                MemoryCache.Builder(this@App)
                    // 32 MB memory cache.
                    .maxSizeBytes(32 * 1024 * 1024)
                    .build()
            }
            .build()
    }
}
