/*
 * Adapts a row definition into a no-argument suspend loader that calls load(1).
 */
package com.dradaza.tv.ui

import com.dradaza.tv.data.Api

internal class ContentTabNextLoad(
    private val def: HomeData.Def,
) : suspend () -> List<Api.Title> {
    override suspend fun invoke(): List<Api.Title> = def.load(1)
}
