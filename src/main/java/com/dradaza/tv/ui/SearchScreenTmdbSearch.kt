/*
 * Runs Api.search on the query state's value at call time.
 */
package com.dradaza.tv.ui

import androidx.compose.runtime.MutableState
import com.dradaza.tv.data.Api

internal suspend fun searchTmdbTitles(query: MutableState<String>): List<Api.Title> {
    return Api.search(query.value)
}
