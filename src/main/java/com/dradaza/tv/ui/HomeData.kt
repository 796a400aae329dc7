/*
 * Builds the catalogue of content rows for the Home, Movies, Web Series and Anime tabs, and loads
 * them ahead of time. Each Def pairs a row id and label with a suspend loader that takes a 1-based
 * page number. specs turns a tab index into its ordered rows, and byId finds a single row.
 * preloadTab and preloadAll run each loader for page 1 concurrently, capped by a semaphore, and
 * store non-empty results in the shared memo that memoRow reads back. The object also holds
 * mutable focus and restore state that screens read and write directly, with no locking beyond the
 * concurrent map.
 */
package com.dradaza.tv.ui

import android.content.Context

import coil.Coil
import coil.request.ImageRequest

import com.dradaza.tv.data.Api
import com.dradaza.tv.state.Store

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/** Home + Movies/TV/Anime rows, each with paging. */
object HomeData {
    /**
     * Null until some caller assigns it; nothing in this object sets or invokes it.
     */
    var enterRow: (() -> Unit)? = null
    var restorePending: Boolean = false
    var sportsRestore: String? = null

    /**
     * Returns null both for a row that was never loaded and for one whose every load came back
     * empty, because memoPut skips empty lists; callers cannot tell these two cases apart.
     */
    fun memoRow(id: String): List<Api.Title>? = memo[id]
    /**
     * Sets both fields in one call so the row id and title id stay paired; they are plain vars, so
     * there is no atomicity across threads.
     */
    fun rememberFocus(rowId: String, titleId: Int) { lastFocusRowId = rowId; lastFocusTitleId = titleId }


    // ──────────────────────────────────────────────────────────────
    // In-memory row memo (empty lists are not stored)
    // ──────────────────────────────────────────────────────────────
    private val memo = ConcurrentHashMap<String, List<Api.Title>>()
    /**
     * Because empty lists are skipped, an empty or failed reload never wipes a row that was
     * memoized earlier; the latest non-empty list for an id replaces the older one.
     */
    fun memoPut(id: String, list: List<Api.Title>) {
        if (list.isNotEmpty()) memo[id] = list
    }

    // ──────────────────────────────────────────────────────────────
    // Last focused row / title
    // ──────────────────────────────────────────────────────────────
    var lastFocusRowId: String? = null
    /**
     * -1 means no title has been focused yet; it only changes through rememberFocus or a direct
     * assignment.
     */
    var lastFocusTitleId: Int = -1

    // Provider ids used by the OTT series row
    internal const val OTT_IN = "8|2336|119|232|237|350"
    // Days ahead that the Upcoming row reaches (the full Upcoming grid, allUpcomingPage, spans 180)
    private object Upcoming { const val upcomingDays = 180 }

    private fun day(offset: Int): String {
        val c = Calendar.getInstance(); c.add(Calendar.DAY_OF_YEAR, offset)
        return SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.time)
    }

    /**
     * Calendar.add moves across month and year boundaries, so iso(-45) early in January gives a
     * date in the previous year. A new SimpleDateFormat is built on each call, so concurrent
     * loaders never share one instance of this non-thread-safe class. Locale.US keeps the digits
     * ASCII whatever the device locale is.
     */
    internal fun iso(offset: Int): String {
        val c = Calendar.getInstance(); c.add(Calendar.DAY_OF_YEAR, offset)
        return SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.time)
    }

    /**
     * Computed on every read from the device's local calendar, so the value changes when the year
     * does rather than staying fixed at first use.
     */
    internal val yearStart: String
        get() {
            val y = Calendar.getInstance().get(Calendar.YEAR)
            return "$y-01-01"
        }

    // Concatenates the lists, keeping the first title for each type:id pair
    internal fun merge(vararg lists: List<Api.Title>): List<Api.Title> =
        lists.toList().flatten().distinctBy { "${it.type}:${it.id}" }

    // ---------- Home rows ----------
    // Now Showing: BMS first, TMDb discover only if BMS is empty.
    private val all: List<Def> by lazy { listOf(
        Def("now_showing2", "Now Showing") { page ->
            if (page > 1) emptyList() else
            Api.bms("now").ifEmpty {
                // Fallback only: recent theatrical releases (last 45 days)
                Api.disc("movie",
                    "sort_by=popularity.desc&region=IN&with_release_type=2|3&" +
                    "release_date.gte=${iso(-45)}&release_date.lte=${iso(0)}&vote_count.gte=5&page=1")
            }
        },
        Def("new_theatres", "New in Theatres") { page ->
            listOf(
                if (page == 1) Api.fr("FR.hindi_theatres") else emptyList(),
                if (page == 1) Api.fr("FR.punjabi_theatres") else emptyList(),
                if (page == 1) Api.fr("FR.trending_australia") else emptyList(),
                Api.disc("movie","sort_by=popularity.desc&region=IN&watch_region=IN&" +
                    "with_release_type=3|2&release_date.gte=${iso(-45)}&release_date.lte=${iso(1)}&vote_count.gte=0&page=$page")
            ).flatten()
        },
        Def("new_ott_movies", "New Movies on OTT") { page ->
            listOf(
                if (page == 1)
                    Api.fr("FR.latest_in_ott")
                else emptyList(),
                if (page == 1)
                    Api.fr("FR.trending_12_weeks")
                else emptyList(),
                Api.disc("movie","sort_by=popularity.desc&region=IN&watch_region=IN&" +
                    "with_release_type=5&release_date.gte=${iso(-75)}&release_date.lte=${iso(14)}&vote_count.gte=0&page=$page")
            ).flatten()
        },
        Def("new_ott_series", "New Web Series on OTT") { page ->
            listOf(
                if (page == 1)
                    Api.fr("FR.latest_ott_trending")
                else emptyList(),
                if (page == 1)
                    Api.fr("FR.netflix_original_series")
                else emptyList(),
                if (page == 1)
                    Api.fr("FR.fantasy_trending")
                else emptyList(),
                Api.dest("tv",OTT_IN,true,90,page)
            ).flatten()
        },
        Def("upcoming3", "Upcoming") { page ->
            Api.disc("movie","sort_by=popularity.desc&region=IN&with_release_type=2|3&" +
                "release_date.gte=${iso(16)}&release_date.lte=${iso(Upcoming.upcomingDays)}&vote_count.gte=0&page=$page")
        },
        Def("m_trakt3", "Most Watched") { page ->
            if (page > 1) emptyList() else listOf(
                Api.trakt("trending", "movies", 1, 20),
                Api.trakt("watched",  "movies", 1, 20),
                Api.trending("movie"),
                Api.popular("movie")
            ).flatten().distinctBy { it.id }.filter { it.poster != null }
        },
        Def("m_bolly", "Bollywood") { page ->
            listOf(
                if (page == 1) Api.fr("FR.bolly_pick") else emptyList(),
                Api.dest("movie",Api.BOLLY,false,30,page)
            ).flatten()
        },
        Def("m_holly", "Hollywood") { page -> Api.dest("movie",Api.HOLLY,false,30,page) },
        Def("m_punjabi", "Punjabi") { page ->
            listOf(
                if (page == 1) Api.fr("FR.punjabi_in_theatres") else emptyList(),
                if (page == 1) Api.fr("FR.punjabi_theatres") else emptyList(),
                Api.dest("movie",Api.PUNJABI,false,40,page)
            ).flatten()
        },
        Def("m_netflix", "Netflix") { page -> Api.dest("movie",Api.NETFLIX,false,30,page) },
        Def("m_hotstar", "JioHotstar") { page -> Api.dest("movie",Api.HOTSTAR_MOVIE,false,30,page) },
        Def("m_prime", "Amazon Prime Video") { page -> Api.dest("movie",Api.APV,false,30,page) },
        Def("m_zee5", "Zee5") { page -> Api.dest("movie",Api.ZEE5,false,30,page) },
        Def("m_sonyliv", "SonyLIV") { page ->
            listOf(
                if (page == 1) Api.fr("FR.sonyliv") else emptyList(),
                Api.dest("movie",Api.SONYLIV,false,30,page)
            ).flatten()
        },
        Def("m_appletv", "Apple TV+") { page -> Api.dest("movie",Api.APPLETV,false,30,page) },
        Def("m_imdb", "IMDb Top 250") { page -> Api.trakt("conf","movies", page, 36).ifEmpty { if (page == 1) Api.imdbTop() else emptyList() } },
        Def("m_classics", "All-Time Classics") { page -> Api.trakt("chains","movies", page, 36) },

        // ---------- New Web Series (India / International / OTT platform) ----------
        Def("t_trakt3", "Most Watched") { page ->
            if (page > 1) emptyList() else listOf(
                Api.trakt("trending", "shows", 1, 20),
                Api.trakt("watched",  "shows", 1, 20),
                Api.trending("tv"),
                Api.popular("tv")
            ).flatten().distinctBy { it.id }.filter { it.poster != null }
        },
        Def("t_india", "New Web Series India") { page ->
            listOf(
                if (page == 1) Api.fr("FR.ws_india_trending") else emptyList(),
                Api.dest("tv",Api.WS_INDIA,true,40,page)
            ).flatten()
        },
        Def("t_intl", "New Web Series International") { page ->
            listOf(
                if (page == 1) Api.fr("FR.ws_intl_trending") else emptyList(),
                Api.dest("tv",Api.WS_INTL,true,40,page)
            ).flatten()
        },
        Def("t_netflix2", "New on Netflix") { page ->
            listOf(
                if (page == 1)
                    Api.fr("FR.netflix_original_series")
                else emptyList(),
                if (page == 1)
                    Api.fr("FR.nf_trending")
                else emptyList()
            ).flatten()
        },
        Def("t_hotstar2", "New on JioHotstar") { page ->
            listOf(
                if (page == 1)
                    Api.fr("FR.hotstar_new_in_ott")
                else emptyList(),
                if (page == 1)
                    Api.fr("FR.latest_ott_trending")
                else emptyList(),
                Api.dest("tv",Api.JIOHOTSTAR,true,40,page)
            ).flatten()
        },
        Def("t_prime2", "New on Prime Video") { page ->
            listOf(
                if (page == 1) Api.fr("FR.prime_originals") else emptyList(),
                Api.dest("tv",Api.APV,true,40,page)
            ).flatten()
        },
        Def("t_zee52", "New on ZEE5") { page ->
            listOf(
                if (page == 1)
                    Api.fr("FR.zee5_originals")
                else emptyList(),
                Api.dest("tv",Api.ZEE5,true,40,page)
            ).flatten()
        },
        Def("t_sonyliv2", "New on SonyLIV") { page ->
            listOf(
                if (page == 1)
                    Api.fr("FR.sonyliv")
            else emptyList(),
            if (page == 1)
                    Api.fr("FR.sonyliv_6")
            else emptyList(),
            Api.dest("tv",Api.SONYLIV,true,40,page)
            ).flatten()
        },

        // ---------- Anime ----------
        Def("a_india", "Trending in India") { page -> (if (page == 1) Api.fr("FR.anime_in_trending") else emptyList()) + Api.anime("OrderBy=trending_in&page=$page") },
        Def("a_trend", "Trending Anime") { page -> Api.anime("OrderBy=trending&page=$page") },
        Def("a_action", "Action Anime") { page -> Api.anime("genres=1&OrderBy=score&page=$page") },
        Def("a_light", "Light Drama & Comedy") { page -> Api.anime("genres=4,22&OrderBy=score&page=$page") },
        Def("a_classics", "All-Time Classics") { page -> Api.anime("OrderBy=popularity&page=$page") },
    ) }

    /**
     * The order here is the Home tab order. Each entry must match a Def id exactly; rows()
     * silently drops any id that is not in the table.
     */
    val homeRows: List<String> = listOf("now_showing2", "new_theatres", "new_ott_movies", "new_ott_series", "upcoming3")

    // Looks up each id in the row table, skipping unknown ids
    private fun rows(ids: List<String>): List<Def> =
        ids.mapNotNull { id -> all.firstOrNull { it.id == id } }

    // Tabs: 0 Home, 1 Movies, 2 Web Series, 3 Anime
    fun specs(tab: Int): List<Def> = when (tab) {
        // Home reuses homeRows, so the public list and the Home tab cannot drift apart.
        0 -> rows(homeRows)
        // The m_trakt3 row yields titles only for page 1. It concatenates two trakt lists of 20
        // with the trending and popular lists, keeps the first title per id only (not type:id as
        // merge does), and drops any title without a poster.
        1 -> rows(listOf("m_trakt3", "m_bolly", "m_holly", "m_punjabi", "m_netflix",
            "m_hotstar", "m_prime", "m_zee5", "m_sonyliv", "m_appletv", "m_imdb", "m_classics"))
        // t_netflix2 has no paged source: for page 2 and later both of its parts are empty, so the
        // row returns an empty list after the first page.
        2 -> rows(listOf("t_trakt3", "t_india", "t_intl", "t_netflix2", "t_hotstar2",
            "t_prime2", "t_zee52", "t_sonyliv2"))
        // Anime loaders pass page straight into the query string. a_india prepends an extra list
        // on page 1 only, with no deduplication, so its first page can be longer than later pages
        // and can repeat a title.
        3 -> rows(listOf("a_india", "a_trend", "a_action", "a_light", "a_classics"))
        else -> emptyList()
    }

    /**
     * Reaching this or specs first builds the lazy table. iso is called inside each loader lambda,
     * so date ranges are recomputed on every load rather than fixed when the table is built.
     */
    fun byId(id: String): Def? = all.firstOrNull { it.id == id }

    // ---------- Preloading ----------
    // Loads the tab's rows in parallel, at most 6 at once.
    suspend fun preloadTab(ctx: Context, tab: Int) {
        val list = specs(tab)
        // Each call creates its own semaphore, so two overlapping preloadTab calls can together
        // run up to 12 loads.
        val sem = Semaphore(6)
        // coroutineScope suspends until every launched load has finished, so the memo holds all of
        // this tab's rows that succeeded by the time preloadTab returns.
        coroutineScope {
            list.forEach { def ->
                launch {
                    sem.withPermit {
                        // runCatching keeps one loader's exception from cancelling its sibling
                        // launches in the scope. A failed row simply leaves its memo entry as it
                        // was.
                        runCatching { memoPut(def.id, def.load(1)) }
                    }
                }
            }
        }
    }

/**
 * Preloads the rows of all four tabs (at most 3 at once), then warms Coil with
 * cached posters and backdrops, the IPTV channel list and the sports home.
 */
suspend fun preloadAll(ctx: Context) {
    // Tabs are taken in order 0 to 3, so the Home rows come first and the first Def is
    // now_showing2. Row ids in the four tab lists are distinct, so each row is loaded once.
    val allDefs = (0..3).flatMap { specs(it) }
    // Loading every tab uses a tighter cap of 3 concurrent loads, where a single tab gets 6.
    val sem = Semaphore(3)
    // Image warming starts only after every row load has completed or failed.
    coroutineScope {
        allDefs.forEach { def ->
            launch {
                sem.withPermit {
                    runCatching { memoPut(def.id, def.load(1)) }
                }
            }
        }
    }
    // Posters of the first 10 cached titles per row (up to 160), then backdrops of the first row
    runCatching {
        // enqueue does not wait for the image, so these requests can still be running after
        // preloadAll returns.
        val loader = Coil.imageLoader(ctx)
        // Posters come from Store's persisted rows under "v3:"-prefixed keys, not from the memo
        // just filled. With 30 rows at up to 10 titles each, up to 300 URLs reach distinct(), and
        // only the first 160 are enqueued, which favors earlier tabs.
        allDefs.flatMap { Store.cachedRow(ctx, "v3:" + it.id)?.take(10) ?: emptyList() }.mapNotNull { it.poster }.distinct().take(160).forEach { loader.enqueue(ImageRequest.Builder(ctx).data(it).build()) }
        // return@runCatching leaves only this image block, so with no rows the backdrops are
        // skipped but the IPTV and sports calls below still run.
        val firstDef = allDefs.firstOrNull() ?: return@runCatching
        // With the table as defined, this is the now_showing2 row: up to 6 backdrops from its
        // cached titles. Nothing is enqueued if Store has no cached row.
        Store.cachedRow(ctx, "v3:" + firstDef.id)?.take(6)?.mapNotNull { it.backdrop }
            ?.distinct()?.forEach { loader.enqueue(ImageRequest.Builder(ctx).data(it).build()) }
    }

    // IPTV channel list
    runCatching { Api.iptvChannels() }
    // Sports hub
    runCatching { Api.sportsHome() }
}

    /**
     * id keys both the memo and, with the "v3:" prefix, Store's cached rows. Loaders signal the
     * end of a row by returning an empty list for a page, as most do past page 1. Data-class
     * equality includes load, which compares lambdas by reference.
     */
    data class Def(val id: String, val title: String, val load: suspend (page: Int) -> List<Api.Title>)
}
