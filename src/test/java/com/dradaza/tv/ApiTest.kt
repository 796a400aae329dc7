package com.dradaza.tv

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dradaza.tv.data.Api.StreamSource
import com.dradaza.tv.data.*
import com.dradaza.tv.state.Route
import com.dradaza.tv.state.Store
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** Issue 3: the rules of the data layer (Api, its comparators, orderNext) that the screens rest on. */
@RunWith(AndroidJUnit4::class)
class ApiTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private fun src(raw: String, quality: String = "", langs: List<String> = emptyList(), url: String = "http://x/$raw.m3u8", provider: String = "") =
        StreamSource(url, quality, langs, raw, provider)

    @Before fun reset() {
        Backend.start()
        Api.scanCache.clear(); Api.similarMemo.clear(); Api.providerMemo.clear()
    }

    @Test fun rankingAndOrdering() {
        // print (lower better, whole words only: "SPORTS" holds no TS), resolution, Hindi
        assertEquals(listOf(0, 0, 1, 2, 3, 3), listOf("1080p WEB-DL", "BluRay x264", "Star Sports HD", "HDTC Punjabi", "HDCAM", "New TS print")
            .map { Api.printRank(src(it)) })
        assertEquals(listOf(4, 3, 2, 1, 0), listOf("4K", "1080p", "720p", "480p", "").map { Api.qualityRank(src("", it)) })
        assertEquals(listOf(0, 0, 1), listOf(src("x", langs = listOf("hi")), src("Dual Hindi"), src("Tamil", langs = listOf("ta"))).map { Api.hindiRank(it) })
        // play rank: print first, then Hindi, then resolution
        val cam = src("CAM Hindi", "1080p"); val eng4k = src("WEB English", "2160p"); val hi480 = src("WEB Hindi", "480p"); val hi1080 = src("WEB Hindi", "1080p")
        assertEquals(listOf(hi1080, hi480, eng4k, cam), listOf(cam, eng4k, hi480, hi1080).sortedBy { Api.playRank(it) })
        // orderNext: playable audio, Hindi, server score, NetMirror, m3u8, play rank
        assertFalse(Api.canPlayAdvancedAudio())
        Store.markServer(ctx, "Fast", "movie:in", true)
        val atmos = src("WEB Hindi", url = "http://x/atmos.m3u8", provider = "Fast")
        val eng = src("WEB English", url = "http://x/e.m3u8")
        val fast = src("CAM Hindi", url = "http://x/f.mp4", provider = "Fast")
        val net = src("WEB Hindi", url = "http://x/n.mp4", provider = "NetMirror")
        val hlsWeb = src("WEB Hindi"); val hlsCam = src("CAM Hindi"); val mp4 = src("WEB Hindi", url = "http://x/m.mp4")
        assertEquals(listOf(fast, net, hlsWeb, hlsCam, mp4, eng, atmos),
            orderNext(ctx, Route.Player("T", emptyList(), category = "movie:in"), listOf(atmos, eng, mp4, hlsCam, hlsWeb, net, fast)))

        // the comparators in data/
        assertEquals(listOf("1080p", "720p", "LIVE"), listOf(src("", "720p"), src("", "LIVE"), src("", "1080p")).sortedWith(MbStreamsComparator<Any>()).map { it.quality })
        assertEquals(listOf("u2", "u3", "u1"), listOf(1 to src("CAM", url = "u1"), 2 to src("CAM", url = "u2"), 1 to src("WEB", url = "u3"))
            .sortedWith(SportsStreamsThenByRank(SportsStreamsDescending<Int, StreamSource>())).map { it.second.url })
    }

    @Test fun parsersSkipWhatTheyCannotShow() = runBlocking<Unit> {
        val t = Api.parseTitle(JSONObject("""{"id":7,"media_type":"tv","name":"Show","title":"x","first_air_date":"2021-03-04","poster_path":"/p.jpg",
            "backdrop_path":"https://cdn/b.jpg","genre_ids":[18,4242],"original_language":"hi","vote_average":0}"""), "movie")
        assertEquals(Api.Title(7, "tv", "Show", "2021", "", "https://image.tmdb.org/t/p/w500/p.jpg", "https://cdn/b.jpg", listOf("Drama"), "hi", null, "2021-03-04"), t)
        // no id and people are skipped; a title without poster stays in results() but disc() drops it
        val list = """{"results":[{"id":1,"title":"A","poster_path":"/a.jpg"},{"title":"no id"},{"id":2,"media_type":"person","name":"P"},{"id":3,"title":"B"}]}"""
        assertEquals(listOf(1, 3), Api.results(JSONObject(list), "movie").map { it.id })
        Canned().use { c ->
            c.routes["/tmdb/discover/movie"] = 200 to list
            assertEquals(listOf(1), Api.disc("movie", "page=1").map { it.id })
            // catalog rows without a TMDB id are skipped; bms takes the first language
            val items = """{"items":[{"tmdbId":5,"title":"Five","languages":["hi","en"],"poster":"","rating":0},{"title":"no id"},{"tmdbId":0,"title":"zero"}]}"""
            c.routes["/catalog/anilist"] = 200 to items; c.routes["/catalog/bms"] = 200 to items
            assertEquals(listOf(Api.Title(5, "tv", "Five", "", "", null, null)), Api.anilist("trending"))
            assertEquals(listOf(Api.Title(5, "movie", "Five", "", "", null, null, originalLang = "hi")), Api.bms("now"))
            // scan: adult-branded sources (raw or provider label) dropped, providers left without sources skipped
            c.routes["/s/scan"] = 200 to """{"providers":[{"id":"a","label":"Vega","sources":[{"url":"u1","raw":"1080p WEB"},{"url":"u2","raw":"XXX 720p"}]},
                {"id":"b","label":"AdultHub","sources":[{"url":"u3","raw":"720p"}]},{"id":"c","label":"Empty","sources":[]}]}"""
            val scan = Api.scan(9, "movie")
            assertEquals(listOf("a" to listOf("u1")), scan.map { p -> p.id to p.sources.map { it.url } }); assertTrue(scan[0].ok)
        }
    }

    @Test fun cachesKeepAnswersForTheirLifetime() = runBlocking<Unit> {
        // scan cache: 20 minutes per title/episode key
        val key = Store.scanKey(1001, "movie", null, null)
        val first = Api.scanCached(1001, "movie")
        assertEquals(listOf("vega" to 2, "flix" to 1), first.map { it.id to it.sources.size })
        assertSame(first, Api.scanCache[key]!!.results)
        val planted = listOf(Api.ProviderResult("p", "P", true, listOf(src("planted"))))
        Api.scanCache[key] = Api.CacheEntry(System.currentTimeMillis() - 19 * 60_000, planted)
        assertSame(planted, Api.scanCached(1001, "movie"))
        Api.scanCache[key] = Api.CacheEntry(System.currentTimeMillis() - 21 * 60_000, planted)
        assertEquals(first, Api.scanCached(1001, "movie"))
        // sources(): saved in Store, which wins over the memory cache next time; best first
        val srcs = Api.sources(ctx, 1001, "movie", 0, 0)
        assertEquals(listOf("1080p", "720p", "480p"), srcs.map { it.quality })
        Api.scanCache[key] = Api.CacheEntry(System.currentTimeMillis(), planted)
        assertEquals(srcs, Api.sources(ctx, 1001, "movie", 0, 0))

        // similar: recommendations then similar, deduped, without the title itself; memoized and kept in Store
        val sim = Api.similar(ctx, 1001, "movie")
        assertEquals(listOf(1002, 1004, 1005, 1006, 1003), sim.map { it.id })
        assertSame(sim, Api.similarMemo["movie:1001"])
        Api.similarMemo.clear()
        val stored = Api.similar(ctx, 1001, "movie")
        assertEquals(sim.map { it.id }, stored.map { it.id })
        assertTrue(sim.all { it.genres.isNotEmpty() } && stored.all { it.genres.isEmpty() })   // Store keeps no genres: read from Store

        // providers: memoized per title; no IN region is not memoized
        assertEquals(listOf("Netflix"), Api.providers(1001, "movie"))
        Api.providerMemo["movie:1001"] = listOf("Planted")
        assertEquals(listOf("Planted"), Api.providers(1001, "movie"))
        assertEquals(emptyList<String>(), Api.providers(1007, "movie")); assertNull(Api.providerMemo["movie:1007"])

    }

    @Test fun sessionGateAndBackendRewrite() = runBlocking<Unit> {
        val prefs = ctx.getSharedPreferences("dradaza", Context.MODE_PRIVATE)
        val seen = mutableListOf<Request>()
        val client = Api.http.newBuilder().addInterceptor { ch ->
            seen += ch.request()
            Response.Builder().request(ch.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK").body("".toResponseBody()).build()
        }.build()
        fun hit(u: String): Request { client.newCall(Request.Builder().url(u).build()).execute().close(); return seen.last() }
        try {
            // a saved token is restored and sent to the three backend hosts only, which go to the stand-in, path and query kept
            prefs.edit().putString("aruma_tok", "t0k").commit()
            Api.initAuth(ctx); assertFalse(Api.authRequired.value)
            for (h in listOf("gateway.example", "media-proxy.example", "tvbackend.example")) {
                val q = hit("https://$h/a/b?x=1")
                assertEquals("Bearer t0k", q.header("Authorization")); assertEquals(Backend.url.toHttpUrl().resolve("/a/b?x=1"), q.url)
            }
            val m3u = hit("https://iptv-org.github.io/iptv/countries/in.m3u")
            assertNull(m3u.header("Authorization")); assertEquals(Backend.url + "/iptv/countries/in.m3u", m3u.url.toString())
            val img = hit("https://image.tmdb.org/t/p/w500/x.jpg")
            assertNull(img.header("Authorization")); assertEquals("image.tmdb.org", img.url.host)
            System.clearProperty("dradaza.backend")
            assertEquals("https://gateway.example/a", hit("https://gateway.example/a").url.toString())
            System.setProperty("dradaza.backend", Backend.url)

            // without a token the gate goes up; the stand-in licence server refuses and the gate stays up
            prefs.edit().remove("aruma_tok").commit()
            Api.initAuth(ctx); assertTrue(Api.authRequired.value)
            val r = Api.activateLicense(ctx, "ABCD-1234-EFGH")
            assertFalse(r.ok); assertTrue(r.err!!.startsWith("Licence server"))
            assertTrue(Api.authRequired.value); assertNull(prefs.getString("aruma_tok", null))
        } finally {
            System.setProperty("dradaza.backend", Backend.url)
            Api.authRequired.value = true
            Api::class.java.getDeclaredField("authToken").apply { isAccessible = true }.set(null, null)   // no stray token for later tests
        }
    }
}
