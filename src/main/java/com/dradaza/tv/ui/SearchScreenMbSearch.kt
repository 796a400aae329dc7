/*
 * Runs Api.mbSearch on the query state's value at call time.
 */
package com.dradaza.tv.ui

import androidx.compose.runtime.MutableState
import com.dradaza.tv.data.Api

internal suspend fun searchMbHits(query: MutableState<String>): List<Api.MbHit> {
    return Api.mbSearch(query.value)
}
