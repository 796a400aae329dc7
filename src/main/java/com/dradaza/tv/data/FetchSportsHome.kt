package com.dradaza.tv.data

/** `/sports/home` feed: live channels + highlights + category tabs. */
suspend fun sportsHome(): Api.SportsFeed? {
    val now = System.currentTimeMillis()
    // A fetched feed is reused for 90 seconds; a failed fetch returns null and leaves the cache as
    // it was.
    Api.sportsCache?.let { if (now - Api.sportsCacheAt < 90_000) return it }
    val o = Api.getJson("https://media-proxy.example/sports/home") ?: return null

    val cats = mutableListOf<String>()
    o.optJSONObject("live")?.optJSONArray("cats")?.let { arr ->
        for (i in 0 until arr.length()) arr.optJSONObject(i)?.optString("title")
            ?.takeIf { it.isNotBlank() && it !in cats }?.let { cats.add(it) }
    }

    fun parseEvents(key: String, highlightOnly: Boolean): List<Api.SportEvent> {
        val o2 = o.optJSONObject(key) ?: return emptyList()
        val arr = o2.optJSONArray("channels") ?: return emptyList()
        val list = mutableListOf<Api.SportEvent>()
        // A malformed entry is dropped on its own without losing the rest of the list.
        for (i in 0 until arr.length()) runCatching { Api.parseSportEvent(arr.getJSONObject(i), highlightOnly) }.getOrNull()?.let { list += it }
        return list
    }
    val live = parseEvents("live", false)
    val highlights = parseEvents("highlights", true)

    // Category tabs: only categories that have events, "All" first, then any
    // categories missing from the catalog list.
    val present = (live + highlights).map { it.category }.filter { it.isNotBlank() }.toSet()
    // "All" is kept even when no event has a category.
    val vcats = cats.filter { it == "All" || it in present }.toMutableList()
    if (vcats.none { it == "All" }) vcats.add(0, "All")
    for (c in present) if (c !in vcats) vcats.add(c)

    // Live first, then upcoming soonest, then past newest.
    val rank = { e: Api.SportEvent -> if (e.live) 0 else if (e.startMs >= now) 1 else 2 }
    // Upcoming events sort by startMs ascending; past ones by -startMs, so a start of 2000 comes
    // before 1000.
    val sortedLive = live.sortedWith(
        compareBy<Api.SportEvent>(rank, { e: Api.SportEvent -> if (e.startMs >= now) e.startMs else -e.startMs })
    )

    val feed = Api.SportsFeed(sortedLive, highlights, vcats)
    Api.sportsCache = feed; Api.sportsCacheAt = now
    return feed
}
