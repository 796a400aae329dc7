package com.dradaza.tv.state

import android.content.Context
import android.content.SharedPreferences
import com.dradaza.tv.data.Api
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Lists/resume/last-good/updated stay in SharedPreferences (small). The
 *  source scan cache lives in per-key FILES written to a temp file and then
 *  renamed over the target. */
object Store {
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("dradaza", Context.MODE_PRIVATE)

    // Lists
    fun get(ctx: Context, key: String): List<Api.Title> =
        try {
            // A missing or corrupt list reads as empty. Genres and rating are not persisted, so
            // they always come back empty or null.
            val arr = JSONArray(prefs(ctx).getString(key, "[]") ?: "[]")
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                Api.Title(
                    id = o.getInt("id"),
                    type = o.getString("type"),
                    name = o.getString("name"),
                    year = o.optString("year"),
                    overview = o.optString("overview"),
                    poster = o.optString("poster").ifBlank { null },
                    backdrop = o.optString("backdrop").ifBlank { null },
                    genres = emptyList(),
                    originalLang = o.optString("lang").ifBlank { null },
                    rating = null,
                )
            }
        } catch (_: Exception) { emptyList() }

    /** Persist an arbitrary ordered list. */
    fun saveList(ctx: Context, key: String, list: List<Api.Title>) = save(ctx, key, list)

    private fun save(ctx: Context, key: String, list: List<Api.Title>) {
        val arr = JSONArray()
        list.forEach {
            arr.put(
                JSONObject().put("id", it.id).put("type", it.type).put("name", it.name)
                    .put("year", it.year).put("overview", it.overview)
                    .put("poster", it.poster ?: "").put("backdrop", it.backdrop ?: "")
                    .put("lang", it.originalLang ?: "")
            )
        }
        prefs(ctx).edit().putString(key, arr.toString()).apply()
    }

    fun inList(ctx: Context, key: String, id: Int) = get(ctx, key).any { it.id == id }
    fun toggle(ctx: Context, key: String, t: Api.Title) {
        val cur = get(ctx, key)
        // Toggling on puts the title at the front. Toggling off removes every entry with that id.
        // This list has no size cap.
        val next = if (cur.any { it.id == t.id }) cur.filter { it.id != t.id } else listOf(t) + cur
        save(ctx, key, next)
    }
    fun remove(ctx: Context, key: String, id: Int) {
        val cur = get(ctx, key); val next = cur.filter { it.id != id }
        // Skips the write when nothing matched.
        if (next.size != cur.size) save(ctx, key, next)
    }
    /**
     * Dedupes by id only, newest first, capped at 50 entries.
     */
    fun addHistory(ctx: Context, t: Api.Title) = save(ctx, "history", (listOf(t) + get(ctx, "history").filter { it.id != t.id }).take(50))

    /**
     * Records a minimal history entry (poster doubles as backdrop). Ignored
     * when the id is not positive or the name is blank.
     */
    fun addHistoryMini(ctx: Context, id: Int, type: String, name: String, poster: String?) {
        if (id <= 0 || name.isBlank()) return
        val t = Api.Title(
            id = id,
            type = if (type == "tv") "tv" else "movie",
            name = name, year = "", overview = "",
            poster = poster, backdrop = poster,
            genres = emptyList(), originalLang = null,
            rating = null,
        )
        addHistory(ctx, t)
    }

    // Last-good stream
    fun lastGood(ctx: Context, key: String): String? = prefs(ctx).getString("lg:$key", null)
    fun setLastGood(ctx: Context, key: String, url: String) = prefs(ctx).edit().putString("lg:$key", url).apply()

    // Signature (see sigOf) of the last-picked server, stored under "pick:<key>".
    fun pickSig(ctx: Context, key: String): String? = prefs(ctx).getString("pick:$key", null)
    fun setPickSig(ctx: Context, key: String, sig: String) =
        prefs(ctx).edit().putString("pick:$key", sig).apply()

    /** Remembers the best print rank and best quality rank of a title's sources
     *  as "print|quality"; if the new pool is strictly better than the stored
     *  one, the title is filed into the "updated" list. Never throws. */
    fun recordPrint(ctx: Context, t: Api.Title?, sources: List<Api.StreamSource>) {
        if (t == null || t.id <= 0 || sources.isEmpty()) return
        try {
            val bestPrint = sources.minOf { Api.printRank(it) }
            val bestQual = sources.maxOf { Api.qualityRank(it) }
            val key = "pr:${t.id}:${t.type}"
            // Compare with what we had BEFORE overwriting.
            val prev = prefs(ctx).getString(key, null)?.split("|")
            prefs(ctx).edit().putString(key, "$bestPrint|$bestQual").apply()
            val pPrint = prev?.getOrNull(0)?.toIntOrNull()
            val pQual = prev?.getOrNull(1)?.toIntOrNull()
            // Print rank is better when lower (minOf) and quality is better when higher (maxOf).
            // With a stored "3|2", a new pool whose best print is 1 counts as an upgrade.
            val upgrade = (pPrint != null && pPrint >= 2 && bestPrint <= 1) ||   // print rank went from 2+ to 1 or below
                (pQual != null && bestQual > pQual)                               // strictly better quality now
            if (upgrade) markUpdated(ctx, t)
        } catch (_: Throwable) { }
    }
    /** File a title into "updated" (deduped, newest first, capped at 40). */
    fun markUpdated(ctx: Context, t: Api.Title) {
        val cur = get(ctx, "updated")
        // Dedupes by id and type together, unlike history, which matches on id alone.
        if (cur.any { it.id == t.id && it.type == t.type }) return
        save(ctx, "updated", (listOf(t) + cur).take(40))
    }
    fun updatedTitles(ctx: Context): List<Api.Title> = get(ctx, "updated")
    /** provider|quality|first 30 chars of raw — never the URL. */
    fun sigOf(s: Api.StreamSource): String =
        listOf(s.provider ?: "", s.quality ?: "", (s.raw ?: "").take(30)).joinToString("|")

    // Resume points live in a separate "dradaza_pos" prefs file; reads fall back
    // to the main prefs. Positions under 30s or inside the final 90s of a known
    // duration are not kept.
    private fun posPrefs(ctx: Context) = ctx.getSharedPreferences("dradaza_pos", Context.MODE_PRIVATE)
    /**
     * A zero or absent value in the positions file falls back to the main prefs file.
     */
    fun resumeMs(ctx: Context, key: String): Long = posPrefs(ctx).getLong("pos:$key", 0L).takeIf { it > 0L } ?: prefs(ctx).getLong("pos:$key", 0L)
    fun resumeDur(ctx: Context, key: String): Long = posPrefs(ctx).getLong("dur:$key", 0L).takeIf { it > 0L } ?: prefs(ctx).getLong("dur:$key", 0L)
    fun setResumeMs(ctx: Context, key: String, ms: Long, durMs: Long = -1L) {
        val e = posPrefs(ctx).edit()
        // With durMs 600000, any position above 510000 is inside the final 90s and is cleared.
        // With the default -1, no tail check applies and no duration is written.
        val inPostRoll = durMs > 0L && ms > durMs - 90_000L
        if (ms >= 30_000L && !inPostRoll) {
            e.putLong("pos:$key", ms)
            if (durMs > 0L) e.putLong("dur:$key", durMs)
            e.apply()
        } else {
            // Too early or inside the final 90s: drop any stored position, in both files.
            e.remove("pos:$key").remove("dur:$key").apply()
            prefs(ctx).edit().remove("pos:$key").remove("dur:$key").apply()
        }
    }

    // ── Episode "watched" flag, stored in the positions prefs file. ──
    fun markWatched(ctx: Context, show: String, s: Int, e: Int) {
        try {
            posPrefs(ctx).edit().putBoolean("done:$show:$s:$e", true).apply()
        } catch (_: Throwable) { }
    }
    fun isWatched(ctx: Context, show: String, s: Int, e: Int): Boolean =
        try {
            posPrefs(ctx).getBoolean("done:$show:$s:$e", false)
        } catch (_: Throwable) { false }

    /**
     * Per-episode indicator: null = untouched, 1f = watched, otherwise the
     * resume fraction, read with the key shape "<show> · S{s}E{e}".
     */
    fun epProgress(ctx: Context, show: String, s: Int, e: Int): Float? {
        if (isWatched(ctx, show, s, e)) return 1f
        // This must match the key shape callers pass to setResumeMs, or no progress is found.
        val k = "$show · S${s}E${e}"
        val dur = resumeDur(ctx, k)
        val ms = resumeMs(ctx, k)
        if (dur <= 0L || ms <= 0L) return null
        // Example: 300000 ms into a 1200000 ms episode gives 0.25. A watched flag wins over any
        // stored position.
        return (ms.toFloat() / dur).coerceIn(0f, 1f)
    }

    // ── Last-watched episode per show, stored as "season:episode". ──
    fun setLastEp(ctx: Context, show: String, s: Int, e: Int) {
        try {
            posPrefs(ctx).edit().putString("last:$show", "$s:$e").apply()
        } catch (_: Throwable) { }
    }
    fun lastEp(ctx: Context, show: String): Pair<Int, Int>? {
        val s = try { posPrefs(ctx).getString("last:$show", null) } catch (_: Throwable) { null } ?: return null
        val parts = s.split(":")
        val se = parts.getOrNull(0)?.toIntOrNull()
        val ep = parts.getOrNull(1)?.toIntOrNull()
        // Malformed, zero or negative parts give null. A stored "3:7" gives season 3, episode 7.
        if (se == null || ep == null || se <= 0 || ep <= 0) return null
        return se to ep
    }

    // ── Scan cache: the last successfully-loaded source list per key. ──
    /** 6h freshness window for a persisted source list. */
    private const val SCAN_MAX_AGE_MS = 6 * 60 * 60 * 1000L

    // ── Scan cache as files under filesDir/scans, one "<key>.json" per key
    // (unsafe characters replaced by "_"); only the 30 newest are kept. ──
    private fun scanDir(ctx: Context): java.io.File =
        java.io.File(ctx.filesDir, "scans").apply { runCatching { mkdirs() } }

    /**
     * Every character outside [A-Za-z0-9._-] becomes '_'. For example "v7:12:tv:1:2" maps to
     * "v7_12_tv_1_2.json", so keys that differ only in those characters share one file.
     */
    private fun scanFile(ctx: Context, key: String): java.io.File =
        java.io.File(scanDir(ctx), key.replace(Regex("[^A-Za-z0-9._-]"), "_") + ".json")

    private fun pruneScans(ctx: Context) {
        runCatching {
            // Only ".json" files are counted. The 30 with the newest lastModified survive.
            scanDir(ctx).listFiles()?.filter { it.name.endsWith(".json") }
                ?.sortedByDescending { it.lastModified() }
                ?.drop(30)?.forEach { it.delete() }
        }
    }

    /** Prefs housekeeping: drops all "scan:" entries and trims "rowc:" rows. */
    fun purgePrefScans(ctx: Context) {
        runCatching {
            val p = prefs(ctx)
            val all = p.all
            val ed = p.edit()
            // Removals are queued against one snapshot taken before any edit, so a key hit by more
            // than one pass is simply removed once.
            all.keys.filter { it.startsWith("scan:") }.forEach { ed.remove(it) }
            // Keep only the most recent rowc per prefix (key up to its last ':').
            val rowcGroups = all.keys.filter { it.startsWith("rowc:") }
                .groupBy { it.substringBeforeLast(":", "") }
            // Each group keeps only its lexicographically greatest key. Because the day stamp is
            // yyyy-MM-dd, that is the latest day's row for that prefix.
            rowcGroups.values.forEach { keys ->
                keys.sortedDescending().drop(1).forEach { ed.remove(it) }
            }
            // And an absolute cap (24 rowc prefs).
            all.keys.filter { it.startsWith("rowc:") }.sortedDescending()
                .drop(24).forEach { ed.remove(it) }
            ed.apply()
        }
    }

    fun loadScan(ctx: Context, key: String): List<Api.StreamSource>? {
        val text = runCatching { scanFile(ctx, key).readText() }.getOrNull()
            ?: return null
        return try {
            val o = JSONObject(text)
            // A missing "at" reads as 0, so the entry counts as stale and the cache misses.
            if (System.currentTimeMillis() - o.optLong("at") > SCAN_MAX_AGE_MS) return null
            val arr = o.optJSONArray("s") ?: return null
            val list = (0 until arr.length()).mapNotNull { i ->
                val s = arr.optJSONObject(i) ?: return@mapNotNull null
                val langsArr = s.optJSONArray("l")
                val lang = if (langsArr != null) {
                    (0 until langsArr.length()).map { langsArr.optString(it) }
                } else emptyList()
                val hdrObj = s.optJSONObject("h")
                // An empty header object becomes null rather than an empty map.
                val headers = if (hdrObj != null) {
                    hdrObj.keys().asSequence().associateWith { hdrObj.optString(it) }
                        .takeIf { it.isNotEmpty() }
                } else null
                Api.StreamSource(
                    url = s.optString("u"),
                    quality = s.optString("q"),
                    langs = lang,
                    raw = s.optString("r"),
                    provider = s.optString("p"),
                    headers = headers,
                    drmKey = s.optString("d").ifBlank { null },
                    subs = s.optJSONArray("subs")?.let { sa ->
                        (0 until sa.length()).mapNotNull { j ->
                            val x = sa.optJSONObject(j) ?: return@mapNotNull null
                            // Subtitles without a URL are skipped.
                            val u = x.optString("u"); if (u.isBlank()) null
                            else Api.Sub(x.optString("c"), x.optString("l"), u)
                        }
                    } ?: emptyList(),
                )
            }.filter { it.url.isNotBlank() }
            list
        } catch (_: Exception) { null }
    }
    fun saveScan(ctx: Context, key: String, sources: List<Api.StreamSource>) {
        // An empty result is skipped so it never replaces the last non-empty list on disk.
        if (sources.isEmpty()) return // never persist an empty list
        try {
            val arr = JSONArray()
            sources.forEach { s ->
                arr.put(
                    JSONObject()
                        .put("u", s.url).put("q", s.quality).put("r", s.raw)
                        .put("p", s.provider).put("l", JSONArray(s.langs))
                        .put("h", s.headers?.let { JSONObject(it) } ?: JSONObject())
                        .put("d", s.drmKey ?: "")
                        .put("subs", JSONArray().also { sa ->
                            s.subs.forEach { sb ->
                                sa.put(JSONObject().put("c", sb.code).put("l", sb.lang).put("u", sb.url))
                            }
                        })
                )
            }
            val blob = JSONObject().put("at", System.currentTimeMillis()).put("s", arr).toString()
            // Write to a temp file, then rename over the target; if the
            // rename fails, write the target directly.
            runCatching {
                val f = scanFile(ctx, key)
                val tmp = java.io.File(f.parentFile, f.name + ".tmp")
                tmp.writeText(blob)
                // If the rename fails, the target is written in place and the temp file is
                // discarded.
                if (!tmp.renameTo(f)) { f.writeText(blob); tmp.delete() }
                pruneScans(ctx)
            }
        } catch (_: Exception) {}
    }

    /**
     * Per-(provider, category) win/attempt/fast counters used to score servers.
     */
    private fun srvKey(provider: String, category: String) = "srv:$provider:$category"

    /** Higher = preferred. 0 when there's no history yet. */
    fun serverScore(ctx: Context, provider: String, category: String): Float {
        // A provider/category pair that has never been marked scores 0.
        val raw = prefs(ctx).getString(srvKey(provider, category), null) ?: return 0f
        return try {
            val o = JSONObject(raw)
            val wins = o.optInt("wins", 0)
            val attempts = o.optInt("attempts", 0)
            val fast = o.optInt("fast", 0)
            if (attempts == 0) 0f
            else {
                // With 3 wins out of 4 attempts and 2 fast wins: 0.75 × (1 + 0.5 × 0.667) = 1.0.
                // The largest value the formula reaches is 1.5.
                val winRate = wins.toFloat() / attempts
                val fastRate = if (wins > 0) fast.toFloat() / wins else 0f
                (winRate * (1f + 0.5f * fastRate)).coerceIn(0f, 2f)
            }
        } catch (_: Throwable) { 0f }
    }

    fun markServer(ctx: Context, provider: String, category: String, success: Boolean, fast: Boolean = false) {
        // A blank provider is never recorded.
        if (provider.isBlank()) return
        val key = srvKey(provider, category)
        val raw = prefs(ctx).getString(key, null) ?: "{}"
        // Corrupt or missing JSON restarts the counters at zero rather than failing the mark.
        val (wins, attempts, fastc) = try {
            val o = JSONObject(raw)
            Triple(o.optInt("wins", 0), o.optInt("attempts", 0), o.optInt("fast", 0))
        } catch (_: Throwable) { Triple(0, 0, 0) }
        val out = JSONObject()
            .put("wins", if (success) wins + 1 else wins)
            .put("attempts", attempts + 1)
            .put("fast", if (success && fast) fastc + 1 else fastc)
            .put("at", System.currentTimeMillis())
        prefs(ctx).edit().putString(key, out.toString()).apply()
    }

    /** Day stamp used to key cached rows. */
    private fun dayKey(): String =
        java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(java.util.Date())

    private fun titleToJson(t: Api.Title): JSONObject =
        JSONObject().put("id", t.id).put("type", t.type).put("name", t.name)
            .put("year", t.year).put("overview", t.overview)
            .put("poster", t.poster ?: "").put("backdrop", t.backdrop ?: "")
            .put("genres", JSONArray(t.genres)).put("lang", t.originalLang ?: "")
            .put("rating", t.rating ?: 0.0).put("date", t.releaseDate ?: "")

    /**
     * Entries with a non-positive id are dropped. A blank type defaults to "movie". A stored
     * rating of 0 reads back as null.
     */
    private fun titleFromJson(o: JSONObject?): Api.Title? {
        if (o == null) return null
        val id = o.optInt("id")
        if (id <= 0) return null
        return Api.Title(
            id = id,
            type = o.optString("type").ifBlank { "movie" },
            name = o.optString("name"), year = o.optString("year"),
            overview = o.optString("overview"),
            poster = o.optString("poster").ifBlank { null },
            backdrop = o.optString("backdrop").ifBlank { null },
            genres = o.optJSONArray("genres")?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: emptyList(),
            originalLang = o.optString("lang").ifBlank { null },
            rating = o.optDouble("rating", 0.0).takeIf { it > 0 },
            releaseDate = o.optString("date").ifBlank { null },
        )
    }

    /** Today's cached row, or null when missing, unreadable or empty. */
    fun cachedRow(ctx: Context, id: String): List<Api.Title>? {
        val raw = prefs(ctx).getString("rowc:$id:${dayKey()}", null) ?: return null
        return try {
            val a = JSONArray(raw)
            (0 until a.length()).mapNotNull { titleFromJson(a.optJSONObject(it)) }.takeIf { it.isNotEmpty() }
        } catch (_: Throwable) { null }
    }

    fun cacheRow(ctx: Context, id: String, list: List<Api.Title>) {
        val a = JSONArray()
        list.forEach { a.put(titleToJson(it)) }
        prefs(ctx).edit().putString("rowc:$id:${dayKey()}", a.toString()).apply()
    }

    /**
     * Returns today's cached row if there is one; otherwise runs the loader
     * through one shared job per row id and caches a non-empty result.
     */
    private val rowJobs = java.util.concurrent.ConcurrentHashMap<String, kotlinx.coroutines.Deferred<List<Api.Title>>>()
    suspend fun loadRowCached(
        ctx: Context,
        id: String,
        loader: suspend () -> List<Api.Title>,
    ): List<Api.Title> = withContext(Dispatchers.IO) {
        // The stored pref key becomes "rowc:v3:<id>:<day>". Rows are only reused on the day they
        // were written.
        val cacheId = "v3:$id"
        cachedRow(ctx, cacheId)?.let { return@withContext it }
        // While an entry for this id is in the map, concurrent callers await the same Deferred, so
        // the loader runs once for all of them.
        val job = rowJobs.computeIfAbsent(id) {
            CoroutineScope(Dispatchers.IO).async {
                // A throwing loader yields an empty list, which is returned but never cached, so
                // the next day's or next cache miss can try again.
                val fresh = runCatching { loader() }.getOrDefault(emptyList())
                if (fresh.isNotEmpty()) cacheRow(ctx, cacheId, fresh)
                fresh
            }
        }
        try { job.await() } finally { rowJobs.remove(id, job) }
    }

    /** Scan-cache key: "v7:<id>:<type>:<season>:<episode>" (0 when absent). */
    fun scanKey(id: Int, type: String, season: Int?, episode: Int?): String =
        "v7:$id:$type:${season ?: 0}:${episode ?: 0}"
}
