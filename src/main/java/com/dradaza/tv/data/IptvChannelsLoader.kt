package com.dradaza.tv.data

// IPTV catalog — proxy catalog first, direct M3U fallback.
suspend fun loadIptvChannels(): List<Api.Channel> {
    // A cached list returns at once, so neither source is fetched again once a non-empty list has
    // been stored.
    Api.iptvCache?.let { return it }
    // Any failure in the proxy fetch or parse is swallowed here, so the M3U fallback still runs.
    runCatching {
        val j = Api.getJson("https://tvbackend.example/s/live/list")
        val arr = j?.optJSONArray("channels")
        if (arr != null) {
            val list = ArrayList<Api.Channel>()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val url = o.optString("url"); if (url.isBlank()) continue
                val alts = o.optJSONArray("alts")?.let { a ->
                    (0 until a.length()).map { a.optString(it) }.filter { it.isNotBlank() }
                } ?: emptyList()
                list.add(Api.Channel(
                    name = o.optString("name").ifBlank { "Channel" },
                    logo = o.optString("logo").takeIf { it.isNotBlank() },
                    streamUrl = url,
                    group = o.optString("group").ifBlank { "Other" },
                    altStreams = alts,
                    dead = o.optBoolean("dead", false),
                ))
            }
            // Only a non-empty list is cached, so an empty proxy catalog falls through to the M3U
            // playlist.
            if (list.isNotEmpty()) Api.iptvCache = list
        }
    }
    Api.iptvCache?.let { return it }

    // Fallback: raw M3U playlist (minimal parser).
    val text = Api.getText("https://iptv-org.github.io/iptv/countries/in.m3u") ?: return emptyList()
    val out = ArrayList<Api.Channel>()
    var name = ""; var logo: String? = null; var group = "Other"
    for (line in text.lineSequence()) {
        when {
            line.startsWith("#EXTINF") -> {
                // The display name is the text after the last comma, e.g. "#EXTINF:-1
                // tvg-id=\"x\",Star News" gives "Star News".
                name = line.substringAfterLast(",").trim()
                logo = Regex("tvg-logo=\"([^\"]*)\"").find(line)?.groupValues?.get(1)
                // Only the first group is kept, e.g. "News;Entertainment" becomes "News".
                group = Regex("group-title=\"([^\"]*)\"").find(line)?.groupValues?.get(1)
                    ?.substringBefore(';')?.ifBlank { "Other" } ?: "Other"
            }
            // Other "#" directives and non-http lines are ignored.
            line.isNotBlank() && line.startsWith("http") -> {
                // Strip a trailing quality tag such as "(720p)" from the display name.
                val title = Regex("\\s*\\(\\d{3,4}p\\)\\s*$").replace(name, "").trim().ifBlank { "Channel" }
                out.add(Api.Channel(title, logo, line, group))
                // Each stream line consumes the preceding #EXTINF metadata.
                name = ""; logo = null; group = "Other"
            }
        }
    }
    // An empty result is not cached, so the next call retries both sources.
    if (out.isNotEmpty()) Api.iptvCache = out
    return out
}
