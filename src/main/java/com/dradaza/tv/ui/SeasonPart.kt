/*
 * Pairs a display label with the episodes grouped under it.
 */
package com.dradaza.tv.ui

import com.dradaza.tv.data.Api

data class SeasonPart(val label: String, val episodes: List<Api.Episode>)
