/*
 * Fetches a row's titles through its definition, always passing 1 to load.
 */
package com.dradaza.tv.ui

import com.dradaza.tv.data.Api

private class LazyRowLoader(private val def: HomeData.Def) { suspend fun load(): List<Api.Title> = def.load(1) }
