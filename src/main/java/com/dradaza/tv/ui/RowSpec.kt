/*
 * Pairs a row title with the list of titles in that row.
 */
package com.dradaza.tv.ui

import com.dradaza.tv.data.Api

internal data class RowSpec(
    val title: String,
    val items: List<Api.Title>,
)
