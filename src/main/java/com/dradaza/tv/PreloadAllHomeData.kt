/*
 * Delegates home-screen data preloading to HomeData, needing only a Context.
 */
package com.dradaza.tv

import android.content.Context
import com.dradaza.tv.ui.HomeData

internal suspend fun preloadAllHomeData(context: Context) {
    // Pre-fetches the home-screen data.
    HomeData.preloadAll(context)
}
