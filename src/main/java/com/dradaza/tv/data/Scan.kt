package com.dradaza.tv.data

import com.dradaza.tv.data.Api.ProviderResult
import com.dradaza.tv.data.Api.StreamSource
import com.dradaza.tv.data.Api.Sub
import com.dradaza.tv.data.Api.getJson
import com.dradaza.tv.data.Api.isAdultText

/** Server-side provider scan (optional season/episode), returning stream sources per
 *  provider; adult-branded sources are dropped and providers without sources skipped. */
internal suspend fun scan(
    tmdbId: Int, tmdbType: String,
    season: Int? = null, episode: Int? = null,
    fast: Boolean = false, nocache: Boolean = false, warm: Boolean = false,
): List<ProviderResult> {
    val out = mutableListOf<ProviderResult>()
    // Season and episode are sent only as a pair; if only one is given, neither is sent.
    val q = if (season != null && episode != null) "&s=$season&e=$episode" else ""
    val fastQ = if (fast) "&fast=1" else ""
    val nocacheQ = if (nocache) "&nocache=1" else ""
    val warmQ = if (warm) "&warm=1" else ""
    // A failed request or a response without providers yields an empty list.
    val obj = getJson("https://media-proxy.example/s/scan?tmdb=$tmdbId&type=$tmdbType$q$fastQ$nocacheQ$warmQ") ?: return out
    val providers = obj.optJSONArray("providers") ?: return out
    for (i in 0 until providers.length()) {
        val p = providers.getJSONObject(i)
        val sources = mutableListOf<StreamSource>()
        p.optJSONArray("sources")?.let { arr ->
            for (j in 0 until arr.length()) {
                val s = arr.getJSONObject(j)
                val raw = s.optString("raw")
                // The label is the provider's and is the same for every source of that provider.
                val label = p.optString("label")
                val hdrObj = s.optJSONObject("headers")
                val hdrs = hdrObj?.let { h ->
                    val m = mutableMapOf<String, String>()
                    h.keys().forEach { k -> m[k] = h.getString(k) }
                    m
                }
                val langs = s.optJSONArray("langs")?.let { la ->
                    (0 until la.length()).map { la.getString(it) }
                } ?: emptyList()
                // Subtitles without a URL are dropped, and a blank lang falls back to the code.
                val sameOrigin = s.optJSONArray("subs")?.let { sa ->
                    (0 until sa.length()).mapNotNull { sa.optJSONObject(it) }
                        .filter { it.optString("url").isNotBlank() }
                        .map { Sub(it.optString("code"), it.optString("lang").ifBlank { it.optString("code") }, it.optString("url")) }
                } ?: emptyList()
                // Drop adult-branded results entirely.
                if (isAdultText(raw, label)) continue
                sources += StreamSource(
                    url = s.optString("url"),
                    quality = s.optString("quality"),
                    langs = langs,
                    raw = raw,
                    providerLabel = label,
                    headers = hdrs,
                    subs = sameOrigin,
                )
            }
        }
        // A provider whose sources were all adult-filtered or missing is left out, even when
        // marked ok.
        if (sources.isNotEmpty())
            // ok defaults to true when the field is absent.
            out += ProviderResult(p.optString("id"), p.optString("label"), p.optBoolean("ok", true), sources)
    }
    return out
}
