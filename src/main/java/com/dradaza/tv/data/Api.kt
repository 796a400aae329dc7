package com.dradaza.tv.data

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaCodecList
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.dradaza.tv.state.Store
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/** The app's data layer: backend calls, parsers, caches, source ranking and the session. */
object Api {
    // ── Types ──
    data class Title(
        val id: Int, val type: String, val name: String, val year: String, val overview: String,
        val poster: String?, val backdrop: String?, val genres: List<String> = emptyList(),
        val originalLang: String? = null, val rating: Double? = null, val releaseDate: String? = null,
    )
    data class Sub(val code: String, val lang: String, val url: String)
    data class StreamSource(
        val url: String, val quality: String = "", val langs: List<String> = emptyList(), val raw: String = "",
        val provider: String = "", val headers: Map<String, String>? = null, val subs: List<Sub> = emptyList(),
        val drmKey: String? = null,
    )
    data class Episode(val episode: Int, val name: String, val still: String? = null, val airDate: String? = null)
    data class Season(val number: Int, val name: String)
    data class Detail(val title: Title, val seasons: List<Season>, val trailerKeys: List<String>, val audioLangs: List<String>)
    data class Channel(val name: String, val logo: String?, val url: String, val group: String, val alts: List<String> = emptyList(), val dead: Boolean = false)
    data class SportEvent(
        val id: String, val title: String, val category: String, val eventName: String, val startMs: Long, val live: Boolean,
        val banner: String?, val teamAFlag: String?, val teamBFlag: String?, val image: String?, val formats: List<String>,
    )
    data class SportsFeed(val events: List<SportEvent>, val highlights: List<SportEvent>, val cats: List<String>)
    data class MbHit(val subjectId: String, val title: String, val cover: String?, val year: String?, val isSeries: Boolean)
    data class TvPairSession(val ok: Boolean, val pairCode: String = "", val qrText: String = "", val error: String? = null)
    data class VerifyResult(val ok: Boolean, val err: String? = null)
    data class ProviderResult(val id: String, val label: String, val ok: Boolean, val sources: List<StreamSource>)
    data class CacheEntry(val at: Long, val results: List<ProviderResult>)

    // ── dest() filters: a watch-provider id list, or a discover parameter ──
    const val BOLLY = "with_original_language=hi"
    const val HOLLY = "with_original_language=en"
    const val PUNJABI = "with_original_language=pa"
    const val NETFLIX = "8"
    const val HOTSTAR_MOVIE = "2336"
    const val APV = "119"
    const val ZEE5 = "232"
    const val SONYLIV = "237"
    const val APPLETV = "350"
    const val WS_INDIA = "with_origin_country=IN"
    const val WS_INTL = "without_origin_country=IN"
    const val JIOHOTSTAR = "2336"

    // ── HTTP and session ──
    private val backendHosts = setOf("gateway.example", "media-proxy.example", "tvbackend.example")
    @Volatile private var authToken: String? = null
    private val bg = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** The one client. Backend requests carry the session token. With the system property
     *  `dradaza.backend` (e.g. http://127.0.0.1:8080) set, requests to the backend hosts and the
     *  M3U host go to that server instead, path and query kept; it is read per request. */
    val http: OkHttpClient = OkHttpClient.Builder().addInterceptor { chain ->
        var req = chain.request()
        val host = req.url.host
        authToken?.takeIf { host in backendHosts }?.let { req = req.newBuilder().header("Authorization", "Bearer $it").build() }
        val to = System.getProperty("dradaza.backend")?.takeIf { it.isNotBlank() }?.toHttpUrlOrNull()
        if (to != null && (host in backendHosts || host == "iptv-org.github.io"))
            req = req.newBuilder().url(req.url.newBuilder().scheme(to.scheme).host(to.host).port(to.port).build()).build()
        chain.proceed(req)
    }.build()

    /** Licence gate: true until the server has accepted a key or a pairing (now or in an earlier run). */
    val authRequired: MutableState<Boolean> = mutableStateOf(true)

    /** Restores the token that activation or pairing saved; without one the gate stays up. */
    fun initAuth(ctx: Context) {
        val tok = ctx.getSharedPreferences("dradaza", Context.MODE_PRIVATE).getString("aruma_tok", null)
        if (!tok.isNullOrBlank()) setAuthToken(tok)
        authRequired.value = tok.isNullOrBlank()
    }

    /** Later backend requests carry `Authorization: Bearer <tok>`. */
    fun setAuthToken(tok: String) { authToken = tok }

    /** ANDROID_ID, or a random id kept in prefs when there is none. */
    @SuppressLint("HardwareIds")
    fun deviceId(ctx: Context): String =
        Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)?.takeIf { it.isNotBlank() }
            ?: ctx.getSharedPreferences("dradaza", Context.MODE_PRIVATE).let { p ->
                p.getString("device_id", null) ?: UUID.randomUUID().toString().also { p.edit().putString("device_id", it).apply() }
            }

    fun log(msg: String) { Log.d("Api", msg) }

    /** The body as text; a body longer than [max] bytes (4 MiB by default) throws. */
    fun cappedText(r: Response, max: Long = 4L * 1024 * 1024): String {
        val src = r.body?.source() ?: return ""
        if (src.request(max + 1)) throw IOException("body over $max bytes")
        return src.buffer.readUtf8()
    }

    suspend fun getJson(url: String): JSONObject? = withContext(Dispatchers.IO) {
        try {
            Api.http.newCall(
                Request.Builder().url(url).header("Accept", "application/json").build()
            ).execute().use {
                Api.log("GET ${it.code} ${url.take(80)}")
                // Non-2xx responses are logged as a warning and then return null.
                if (!it.isSuccessful) AppLog.w("Api", "HTTP ${it.code} ${url.take(120)}")
                if (it.isSuccessful) JSONObject(Api.cappedText(it)) else null
            }
        } catch (e: Exception) {
            // Callers get null alike for network failures and unparsable bodies, so they cannot tell
            // them apart.
            Api.log("GET FAIL ${e.javaClass.simpleName}: ${e.message} :: ${url.take(80)}")
            AppLog.e("Api", "GET FAIL ${e.javaClass.simpleName}: ${e.message} :: ${url.take(120)}")
            null
        }
    }

    suspend fun getArray(url: String): JSONArray? = withContext(Dispatchers.IO) {
        try {
            Api.http.newCall(
                Request.Builder().url(url).header("Accept", "application/json").build()
            ).execute().use {
                Api.log("GET ${it.code} ${url.take(80)}")
                // A non-2xx status returns null without a warning.
                if (it.isSuccessful) JSONArray(Api.cappedText(it)) else null
            }
        } catch (e: Exception) {
            // Network errors and malformed JSON bodies both end here and return null.
            Api.log("GET FAIL ${e.javaClass.simpleName}: ${e.message} :: ${url.take(80)}")
            AppLog.e("Api", "GET FAIL ${e.javaClass.simpleName}: ${e.message} :: ${url.take(120)}")
            null
        }
    }

    suspend fun getText(url: String): String? = withContext(Dispatchers.IO) {
        try {
            // No Accept header is sent here, unlike the JSON fetchers.
            Api.http.newCall(Request.Builder().url(url).build()).execute().use {
                Api.log("GET ${it.code} ${url.take(80)}")
                // plain text bodies may be read up to 16 MiB
                if (it.isSuccessful) Api.cappedText(it, 16L * 1024 * 1024) else null
            }
        } catch (e: Exception) {
            // Any failure, including a body over the cap, returns null.
            Api.log("GET FAIL ${e.javaClass.simpleName}: ${e.message} :: ${url.take(80)}")
            AppLog.e("Api", "GET FAIL ${e.javaClass.simpleName}: ${e.message} :: ${url.take(120)}")
            null
        }
    }

    // Activates a license key and stores the returned session token. Returns VerifyResult(ok, err).
    suspend fun activateLicense(ctx: Context, key: String, confirmSwitch: Boolean = false): VerifyResult {
        // execute() blocks the calling thread, so the request runs on the IO dispatcher.
        return withContext(Dispatchers.IO) {
            try {
                val body = JSONObject()
                    .put("key", key.trim())
                    .put("deviceId", Api.deviceId(ctx))
                    .put("slot", "tv")
                    .put("label", Build.MODEL ?: "Android TV")
                    .put("app", "android-tv")
                    .put("confirmSwitch", confirmSwitch)
                    .toString().toRequestBody("application/json; charset=utf-8".toMediaType())
                val req = Request.Builder().url("https://gateway.example/auth/activate").post(body).build()
                val resp = Api.http.newCall(req).execute()
                resp.use { r ->
                    val txt = r.body?.string().orEmpty()
                    // A body that is not JSON, such as an HTML error page, gives null here instead of
                    // throwing.
                    val json = runCatching { JSONObject(txt) }.getOrNull()
                    // Success needs both a 2xx status and "ok": true; a missing "ok" counts as false.
                    if (r.isSuccessful && json?.optBoolean("ok") == true) {
                        val tok = json.optString("token")
                        // The token is saved to prefs and also handed to Api, so later requests in
                        // this process use it.
                        ctx.getSharedPreferences("dradaza", Context.MODE_PRIVATE).edit().putString("aruma_tok", tok).apply()
                        Api.setAuthToken(tok)
                        Api.authRequired.value = false
                        VerifyResult(true)
                    } else {
                        // A missing or blank error falls back to the status, e.g. "HTTP 403".
                        val err = json?.optString("error")?.takeIf { it.isNotBlank() } ?: "HTTP ${r.code}"
                        VerifyResult(false, err = err)
                    }
                }
            } catch (e: Exception) {
                // Failures come back as VerifyResult(false, message) and are never rethrown.
                VerifyResult(false, err = e.message ?: "Network error")
            }
        }
    }

    // Starts a TV pairing session and returns its pair code and QR text.
    suspend fun createTvPairSession(ctx: Context): Api.TvPairSession {
        // The blocking execute() must run off the main thread.
        return withContext(Dispatchers.IO) {
            try {
                val body = JSONObject()
                    .put("deviceId", Api.deviceId(ctx))
                    .put("label", Build.MODEL ?: "Android TV")
                    .toString()
                    .toRequestBody("application/json; charset=utf-8".toMediaType())
                val req = Request.Builder().url("https://gateway.example/auth/tv/session").post(body).build()
                // use closes the response on every path, including exceptions.
                Api.http.newCall(req).execute().use { r ->
                    val json = runCatching { JSONObject(r.body?.string().orEmpty()) }.getOrNull()
                    // Success needs both a 2xx status and "ok": true.
                    if (r.isSuccessful && json?.optBoolean("ok") == true) {
                        Api.TvPairSession(
                            ok = true,
                            pairCode = json.optString("pairCode"),
                            qrText = json.optString("qrText"),
                        )
                    } else {
                        // A missing or blank error becomes "HTTP <code>", e.g. "HTTP 500".
                        Api.TvPairSession(ok = false, error = json?.optString("error")?.ifBlank { "HTTP ${r.code}" } ?: "HTTP ${r.code}")
                    }
                }
            } catch (e: Exception) {
                // Exceptions become ok = false sessions instead of propagating.
                Api.TvPairSession(ok = false, error = e.message ?: "Network error")
            }
        }
    }

    // The blocking execute() runs on the IO dispatcher, like activation and session creation.
    suspend fun pollTvPair(ctx: Context, pairCode: String): String = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder()
                .url("https://tvbackend.example/auth/tv/poll?code=${URLEncoder.encode(pairCode, "UTF-8")}")
                .build()
            Api.http.newCall(req).execute().use { r ->
                val j = runCatching { JSONObject(r.body?.string() ?: "") }.getOrNull() ?: return@withContext "error"
                val status = j.optString("status", "waiting")
                if (status == "paired") {
                    val tok = j.optString("token")
                    // A blank token still returns "paired" but stores nothing.
                    if (tok.isNotBlank()) {
                        // The token is saved to preferences before the in-memory auth state changes.
                        ctx.getSharedPreferences("dradaza", Context.MODE_PRIVATE).edit().putString("aruma_tok", tok).apply()
                        Api.setAuthToken(tok)
                        Api.authRequired.value = false
                    }
                }
                status
            }
        } catch (_: Exception) { "waiting" }
    }

    /** A black-on-white QR code of [text], [size] pixels square. */
    fun renderQrBitmap(text: String, size: Int): Bitmap {
        val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
        val px = IntArray(m.width * m.height) { if (m.get(it % m.width, it / m.width)) Color.BLACK else Color.WHITE }
        return Bitmap.createBitmap(px, m.width, m.height, Bitmap.Config.ARGB_8888)
    }

    // ── Catalog ──
    private fun JSONObject.s(k: String): String? = optString(k).takeIf { it.isNotBlank() && it != "null" }
    private fun objs(a: JSONArray?): List<JSONObject> = (0 until (a?.length() ?: 0)).mapNotNull { a?.optJSONObject(it) }
    private fun img(p: String?): String? = p?.let { if (it.startsWith("http")) it else "https://image.tmdb.org/t/p/w500$it" }
    private val genreNames = mapOf(
        28 to "Action", 12 to "Adventure", 16 to "Animation", 35 to "Comedy", 80 to "Crime", 99 to "Documentary",
        18 to "Drama", 10751 to "Family", 14 to "Fantasy", 36 to "History", 27 to "Horror", 10402 to "Music",
        9648 to "Mystery", 10749 to "Romance", 878 to "Science Fiction", 53 to "Thriller", 10752 to "War", 37 to "Western",
        10759 to "Action & Adventure", 10762 to "Kids", 10763 to "News", 10764 to "Reality", 10765 to "Sci-Fi & Fantasy",
        10766 to "Soap", 10767 to "Talk", 10768 to "War & Politics", 10770 to "TV Movie",
    )

    /** A TMDB movie/tv object; its media_type (search results) wins over [mt]. A missing id throws. */
    fun parseTitle(o: JSONObject, mt: String): Title {
        val type = o.s("media_type") ?: mt
        val date = o.s(if (type == "tv") "first_air_date" else "release_date")
        val genres = o.optJSONArray("genres")?.let { a -> objs(a).mapNotNull { it.s("name") } }
            ?: o.optJSONArray("genre_ids")?.let { a -> (0 until a.length()).mapNotNull { genreNames[a.optInt(it)] } } ?: emptyList()
        return Title(
            o.getInt("id"), type, o.s(if (type == "tv") "name" else "title") ?: o.s("title") ?: o.s("name") ?: "",
            date?.take(4) ?: "", o.s("overview") ?: "", img(o.s("poster_path")), img(o.s("backdrop_path")), genres,
            o.s("original_language"), o.optDouble("vote_average", 0.0).takeIf { it > 0 }, date,
        )
    }

    /** The "results" of a TMDB list; entries without an id and people (search) are skipped. */
    fun results(json: JSONObject, kind: String): List<Title> =
        objs(json.optJSONArray("results")).mapNotNull { runCatching { parseTitle(it, kind) }.getOrNull() }
            .filter { it.type == "movie" || it.type == "tv" }

    // Catalog rows {items:[{tmdbId, type, title, year, overview, poster, backdrop, rating}]}; items without a TMDB id are skipped.
    private suspend fun catalog(url: String, defType: String): List<Title> = objs(getJson(url)?.optJSONArray("items"))
        .filter { it.optInt("tmdbId", 0) != 0 }
        .map { o ->
            Title(o.optInt("tmdbId"), o.optString("type", defType), o.optString("title"), o.optString("year"), o.optString("overview"),
                o.s("poster"), o.s("backdrop"), rating = o.optDouble("rating", 0.0).takeIf { it > 0 })
        }

    suspend fun disc(kind: String, params: String): List<Api.Title> = withContext(Dispatchers.IO) {
        // A failed request gives an empty list, and titles without a poster are dropped.
        val json = Api.getJson("https://media-proxy.example/tmdb/discover/$kind?include_adult=false&$params")
        (json?.let { Api.results(it, kind) } ?: emptyList())
            .filter { it.poster != null }
    }

    // AniList titles of the given [kind] from the catalog proxy; entries without a TMDB id are skipped.
    suspend fun anilist(kind: String): List<Api.Title> {
        // Any result that is not a JSON object gives an empty list.
        val obj = Api.getJson("https://gateway.example/catalog/anilist?kind=$kind") ?: return emptyList()
        val arr = obj.optJSONArray("items") ?: return emptyList()
        val out = mutableListOf<Api.Title>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // optInt yields 0 when the id is missing or not numeric, and such entries are dropped.
            val tmdbId = o.optInt("tmdbId", 0)
            if (tmdbId == 0) continue
            // Blank images become null, and a rating of 0 or less becomes null.
            out.add(
                Api.Title(
                    id = tmdbId,
                    type = o.optString("type", "tv"),
                    name = o.optString("title"),
                    year = o.optString("year"),
                    overview = o.optString("overview"),
                    poster = o.optString("poster").ifBlank { null },
                    backdrop = o.optString("backdrop").ifBlank { null },
                    rating = o.optDouble("rating", 0.0).takeIf { it > 0 },
                ),
            )
        }
        return out
    }

    // Catalog titles for [want]; the language is the first one listed for each title.
    suspend fun bms(want: String): List<Api.Title> {
        // want is URL-encoded; the city is always mumbai.
        val obj = Api.getJson("https://gateway.example/catalog/bms?want=${Uri.encode(want)}&city=mumbai") ?: return emptyList()
        val arr = obj.optJSONArray("items") ?: return emptyList()
        val out = mutableListOf<Api.Title>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            val tmdbId = o.optInt("tmdbId", 0)
            // Entries without a usable TMDB id (0) are skipped.
            if (tmdbId == 0) continue
            // language stays null when the array is missing or empty.
            val langs = o.optJSONArray("languages")
            out.add(
                Api.Title(
                    id = tmdbId,
                    type = o.optString("type", "movie"),
                    name = o.optString("title"),
                    year = o.optString("year"),
                    overview = o.optString("overview"),
                    poster = o.optString("poster").ifBlank { null },
                    backdrop = o.optString("backdrop").ifBlank { null },
                    originalLang = langs?.takeIf { it.length() > 0 }?.optString(0),
                    releaseDate = o.optString("releaseDate").ifBlank { null },
                ),
            )
        }
        return out
    }

    // [kind] is the list (trending, watched, conf, chains), [what] is movies or shows.
    suspend fun trakt(kind: String, what: String = "movies", page: Int = 1, limit: Int = 30): List<Api.Title> {
        val o = Api.getJson("https://media-proxy.example/catalog/trakt?kind=$kind&type=$what&page=$page&limit=$limit") ?: return emptyList()
        val items = o.optJSONArray("items") ?: return emptyList()
        val out = mutableListOf<Api.Title>()
        for (i in 0 until items.length()) {
            val it = items.getJSONObject(i)
            // A missing tmdbId reads as 0, and such items are dropped.
            val tmdb = it.optInt("tmdbId", 0)
            // Blank poster or backdrop becomes null, and a rating of zero or below becomes null.
            if (tmdb != 0) out.add(Api.Title(
                tmdb, it.optString("type", "movie"), it.optString("title"),
                it.optString("year"), it.optString("overview"),
                it.optString("poster").ifBlank { null },
                it.optString("backdrop").ifBlank { null }, emptyList(),
                null, it.optDouble("rating", 0.0).takeIf { r -> r > 0 }, null,
            ))
        }
        return out
    }

    suspend fun imdbTop(limit: Int = 250, offset: Int = 0): List<Api.Title> = withContext(Dispatchers.IO) {
        // A failed request or a missing items array gives an empty list.
        val json = Api.getJson("https://media-proxy.example/catalog/imdb?limit=$limit&offset=$offset")
            ?: return@withContext emptyList()
        val arr = json.optJSONArray("items") ?: return@withContext emptyList()
        (0 until arr.length()).mapNotNull { i ->
            val o = arr.getJSONObject(i)
            // A tmdbId of 0 or absent counts as missing, so that entry is skipped.
            val tmdbId = o.optInt("tmdbId", 0)
            // Blank images become null, and a rating of 0.0 becomes null while 7.8 is kept.
            if (tmdbId == 0) null else Api.Title(
                tmdbId,
                o.optString("type", "movie"),
                o.optString("title"),
                o.optString("year"),
                "",
                o.optString("poster").ifBlank { null },
                o.optString("backdrop").ifBlank { null },
                emptyList(),
                null,
                o.optDouble("rating", 0.0).takeIf { it > 0 },
                null
            )
        }
    }

    // Catalog rows from the proxy's mm endpoint.
    suspend fun mm(path: String): List<Api.Title> {
        // Slashes in path are percent-encoded too, so it travels as one query value.
        val j = Api.getJson("https://tvbackend.example/catalog/mm?path=${Uri.encode(path)}") ?: return emptyList()
        val arr = j.optJSONArray("items") ?: return emptyList()
        val out = ArrayList<Api.Title>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // Rows without a non-zero tmdbId are dropped.
            val id = o.optInt("tmdbId", 0); if (id == 0) continue
            out.add(Api.Title(
                id = id,
                type = o.optString("type", "movie"),
                name = o.optString("title"),
                year = o.optString("year"),
                overview = o.optString("overview"),
                poster = o.optString("poster").takeIf { it.isNotBlank() },
                null,
                emptyList(),
                null,
                null,
                null,
            ))
        }
        return out
    }

    // OTT provider rows from the proxy catalog.
    suspend fun ott(provider: String, kind: String, page: Int): List<Api.Title> {
        // Provider and kind are encoded; page is a plain integer.
        val j = Api.getJson("https://tvbackend.example/catalog/ott?p=${Uri.encode(provider)}&kind=${Uri.encode(kind)}&page=$page")
            ?: return emptyList()
        val arr = j.optJSONArray("items") ?: return emptyList()
        val out = ArrayList<Api.Title>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // Rows without a non-zero tmdbId are dropped.
            val id = o.optInt("tmdbId", 0); if (id == 0) continue
            out.add(Api.Title(
                id = id,
                type = o.optString("type", kind),
                name = o.optString("title"),
                year = o.optString("year"),
                overview = o.optString("overview"),
                poster = o.optString("poster").takeIf { it.isNotBlank() },
                null,
                emptyList(),
                null,
                null,
                null,
            ))
        }
        return out
    }

    // Similar titles for a TMDB title, memoized in memory and persisted through Store.
    suspend fun similar(ctx: Context, id: Int, type: String, limit: Int = 20): List<Api.Title> {
        // The memo key keeps the raw type, while any type other than "tv" is fetched as a movie.
        val key = "$type:$id"
        Api.similarMemo[key]?.let { return it }
        // Persistent cross-launch cache: reopening a title skips the network.
        runCatching { Store.get(ctx, "sim:$key") }.getOrDefault(emptyList()).takeIf { it.isNotEmpty() }?.let {
            Api.similarMemo[key] = it
            return it
        }
        val mt = if (type == "tv") "tv" else "movie"
        val seen = LinkedHashMap<Int, Api.Title>()
        // Recommendations are read before similar, so putIfAbsent keeps the recommendations entry when
        // an id appears in both.
        for (kind in listOf("recommendations", "similar")) {
            val url = "https://media-proxy.example/tmdb/$mt/$id/$kind?language=en-US&page=1"
            val json = Api.getJson(url) ?: continue
            val arr = json.optJSONArray("results") ?: continue
            for (i in 0 until arr.length()) {
                val t = Api.parseTitle(arr.getJSONObject(i), mt)
                // Skip the title itself and entries without a poster.
                if (t.id != id && t.poster != null) seen.putIfAbsent(t.id, t)
            }
        }
        val out = seen.values.take(limit)
        // An empty result is not cached, so the next call tries the network again.
        if (out.isNotEmpty()) {
            Api.similarMemo[key] = out
            runCatching { Store.saveList(ctx, "sim:$key", out) }
        }
        return out
    }

    /** "Where to Watch" — streaming providers for a title via TMDB watch/providers
     *  (proxied). Returns up to 6 deduped provider names for region IN, flatrate-first. */
    suspend fun providers(tmdbId: Int, type: String): List<String> {
        val cKey = "$type:$tmdbId"
        // An empty list from an earlier lookup is also memoized, but failed requests and a missing IN
        // region are not, so those are retried.
        providerMemo[cKey]?.let { return it }
        val seg = if (type == "tv") "tv" else "movie"
        val obj = getJson("https://media-proxy.example/tmdb/$seg/$tmdbId/watch/providers") ?: return emptyList()
        val region = obj.optJSONObject("results")?.optJSONObject("IN") ?: return emptyList()
        val names = mutableListOf<String>()
        // This order sets priority, since distinct keeps the first occurrence: a provider under both
        // flatrate and rent takes its flatrate place.
        for (key in listOf("flatrate", "free", "ads", "rent", "buy")) {
            region.optJSONArray(key)?.let { arr ->
                for (i in 0 until arr.length()) {
                    val n = arr.getJSONObject(i).optString("provider_name")
                    if (n.isNotBlank()) names += n
                }
            }
        }
        // For example, [A, B, A, C, D, E, F, G] becomes [A, B, C, D, E, F].
        val out = names.distinct().take(6)
        providerMemo[cKey] = out
        return out
    }

    /** Non-blank trailer keys for a title from the proxy's trailer search; empty on any failure. */
    suspend fun youtubeTrailer(title: String, year: String): List<String> = withContext(Dispatchers.IO) {
        runCatching {
            // Encoding keeps spaces and symbols in the title inside the single q parameter.
            val q = URLEncoder.encode("$title $year trailer", "UTF-8")
            val js = Api.getJson("https://media-proxy.example/s/trailer?q=$q")
            // A null response or a missing keys array yields an empty list instead of an exception.
            val arr = js?.optJSONArray("keys") ?: return@runCatching emptyList<String>()
            (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotBlank() }
        }.getOrDefault(emptyList())
    }

    /** Discover by provider or origin: [filter] is a provider id list ("8|119") or a discover parameter; [recent] sorts
     *  newest release first instead of by popularity; [minVotes] is the vote floor; only titles already out. */
    suspend fun dest(kind: String, filter: String, recent: Boolean, minVotes: Int, page: Int): List<Title> {
        val dateKey = if (kind == "tv") "first_air_date" else "primary_release_date"
        val f = if (filter.contains('=')) filter else "with_watch_providers=$filter&watch_region=IN"
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        return disc(kind, "sort_by=${if (recent) "$dateKey.desc" else "popularity.desc"}&vote_count.gte=$minVotes&$dateKey.lte=$today&$f&page=$page")
    }

    /** A curated row ("FR.<name>") from the catalog proxy. */
    suspend fun fr(key: String): List<Title> = catalog("https://gateway.example/catalog/fr?key=${Uri.encode(key)}", "movie")

    /** Anime rows from the catalog proxy; [params] is passed as the query (OrderBy, genres, page). */
    suspend fun anime(params: String): List<Title> = catalog("https://gateway.example/catalog/anime?$params", "tv")

    private val trendingMemo = ConcurrentHashMap<String, List<Title>>()
    suspend fun trending(kind: String): List<Title> =
        getJson("https://media-proxy.example/tmdb/trending/$kind/week")?.let { results(it, kind) }.orEmpty().filter { it.poster != null }
    fun trendingCached(kind: String): List<Title>? = trendingMemo[kind]
    fun putTrending(kind: String, list: List<Title>) { if (list.isNotEmpty()) trendingMemo[kind] = list }

    suspend fun popular(kind: String): List<Title> =
        getJson("https://media-proxy.example/tmdb/$kind/popular?page=1")?.let { results(it, kind) }.orEmpty().filter { it.poster != null }

    suspend fun search(q: String): List<Title> =
        getJson("https://media-proxy.example/tmdb/search/multi?query=${Uri.encode(q)}")?.let { results(it, "movie") }.orEmpty()

    private val detailMemo = ConcurrentHashMap<String, Detail>()

    /** Title page data: the title, its seasons (specials left out), YouTube trailer keys (trailers, then teasers) and
     *  spoken languages; kept in memory per title. Null when the request fails. */
    suspend fun details(id: Int, type: String): Detail? {
        val kind = if (type == "tv") "tv" else "movie"
        detailMemo["$kind:$id"]?.let { return it }
        val o = getJson("https://media-proxy.example/tmdb/$kind/$id?append_to_response=videos") ?: return null
        val t = runCatching { parseTitle(o, kind) }.getOrNull() ?: return null
        val seasons = objs(o.optJSONArray("seasons")).filter { it.optInt("season_number") > 0 }
            .map { Season(it.optInt("season_number"), it.optString("name")) }
        val vids = objs(o.optJSONObject("videos")?.optJSONArray("results")).filter { it.optString("site") == "YouTube" && it.s("key") != null }
        val keys = (vids.filter { it.optString("type") == "Trailer" } + vids.filter { it.optString("type") == "Teaser" }).map { it.optString("key") }
        val langs = objs(o.optJSONArray("spoken_languages")).mapNotNull { it.s("english_name") ?: it.s("name") }
        return Detail(t, seasons, keys, langs).also { detailMemo["$kind:$id"] = it }
    }

    /** Loads a focused title's details, with its spoken (audio) languages, before it is opened. */
    suspend fun ensureSpoken(id: Int, type: String) { details(id, type) }

    suspend fun episodes(id: Int, season: Int): List<Episode> =
        objs(getJson("https://media-proxy.example/tmdb/tv/$id/season/$season")?.optJSONArray("episodes"))
            .filter { it.optInt("episode_number") > 0 }
            .map { Episode(it.optInt("episode_number"), it.optString("name"), img(it.s("still_path")), it.s("air_date")) }

    /** Trailer-search keys that the title's own trailer list lacks. */
    suspend fun altTrailerKeys(detail: Detail): List<String> =
        youtubeTrailer(detail.title.name, detail.title.year).filter { it !in detail.trailerKeys }

    private val indianLangs = setOf("hi", "pa", "ta", "te", "ml", "kn", "bn", "mr", "gu")

    /** Server-score bucket: "<type>:in" for Indian-language titles, "<type>:intl" otherwise; "" when unknown. */
    fun categoryOf(t: Title?): String = if (t == null) "" else "${t.type}:${if (t.originalLang in indianLangs) "in" else "intl"}"

    // ── Sources ──
    /** Server-side provider scan (optional season/episode), returning stream sources per
     *  provider; adult-branded sources are dropped and providers without sources skipped. */
    suspend fun scan(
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
                    val subs = s.optJSONArray("subs")?.let { sa ->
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
                        provider = label,
                        headers = hdrs,
                        subs = subs,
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

    /**
     * Runs scan with fast and nocache off, storing each non-empty result under key with the current
     * time.
     */
    internal suspend fun runScanCached(
        key: String, warm: Boolean, tmdbId: Int, tmdbType: String, season: Int?, episode: Int?
    ): List<ProviderResult> {
        AppLog.i("Scan", "start $key${if (warm) " (warm)" else ""}")
        val res = scan(tmdbId, tmdbType, season, episode, warm = warm)
        // Only non-empty scans are cached.
        if (res.isNotEmpty()) scanCache[key] = CacheEntry(System.currentTimeMillis(), res)
        return res
    }

    /** Opens the stream with a small ranged read so the connection is warm for the player. */
    suspend fun warm(src: Api.StreamSource): Unit = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder().url(src.url)
                .header("Range", "bytes=0-65535").apply {
                    // Source headers are applied after Range, and header() replaces, so a source Range
                    // wins.
                    src.headers?.forEach { (k, v) -> header(k, v) }
                }.build()
            // The derived client shares the connection pool, so the warmed connection can be reused.
            Api.http.newBuilder().readTimeout(6, TimeUnit.SECONDS).build().newCall(req).execute().use { r ->
                // Read a small slice, not the whole body.
                runCatching { r.body?.source()?.skip(16L * 1024) }
            }
        } catch (e: Exception) {
            // Best effort: a failed warm-up is ignored.
        }
    }

    suspend fun scanFast(id: Int, type: String, season: Int? = null, episode: Int? = null): List<ProviderResult> =
        scan(id, type, season, episode, fast = true)

    private const val SCAN_TTL_MS = 20 * 60 * 1000L

    /** A scan kept in memory for 20 minutes per title/episode. */
    suspend fun scanCached(id: Int, type: String, season: Int? = null, episode: Int? = null): List<ProviderResult> {
        val key = Store.scanKey(id, type, season, episode)
        scanCache[key]?.takeIf { System.currentTimeMillis() - it.at < SCAN_TTL_MS }?.let { return it.results }
        return runScanCached(key, false, id, type, season, episode)
    }

    /** Sources to play (season/episode 0 = none): a fresh saved list, else a scan that is saved; best first. */
    suspend fun sources(ctx: Context, id: Int, type: String, season: Int, episode: Int): List<StreamSource> {
        val s = season.takeIf { it > 0 }
        val e = episode.takeIf { it > 0 }
        val key = Store.scanKey(id, type, s, e)
        val list = Store.loadScan(ctx, key)?.takeIf { it.isNotEmpty() && looksFresh(it) }
            ?: scanCached(id, type, s, e).flatMap { it.sources }.also { Store.saveScan(ctx, key, it) }
        return list.sortedBy { playRank(it) }
    }

    /** Every provider's sources for one title/episode, merged into one result, best first. */
    suspend fun fetchStreams(type: String, id: Int, season: Int, episode: Int): ProviderResult {
        val res = scanCached(id, type, season, episode)
        return ProviderResult("all", "All", res.any { it.ok }, res.flatMap { it.sources }.sortedBy { playRank(it) })
    }

    suspend fun nextEpisodeSources(tmdbId: Int, season: Int, episode: Int): List<StreamSource> =
        fetchStreams("tv", tmdbId, season, episode).sources

    private val prefetched: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Once per run, a focused movie gets a warm scan in the background, saved like a normal one (series wait for a season). */
    fun prefetch(ctx: Context, id: Int, type: String) {
        if (type == "tv" || !prefetched.add("$type:$id")) return
        val key = Store.scanKey(id, type, null, null)
        bg.launch { runCatching { Store.saveScan(ctx, key, runScanCached(key, true, id, type, null, null).flatMap { it.sources }) } }
    }

    fun prefetchBatch(ctx: Context, titles: List<Title>, n: Int) = titles.take(n).forEach { prefetch(ctx, it.id, it.type) }

    // A source object {url, quality, raw, provider, langs, headers, drmKey, subs}; null without a URL.
    private fun parseSource(o: JSONObject, provider: String): StreamSource? = o.s("url")?.let { url ->
        StreamSource(
            url, o.optString("quality"), o.optJSONArray("langs")?.let { a -> (0 until a.length()).map { a.optString(it) } }.orEmpty(),
            o.optString("raw"), o.s("provider") ?: provider,
            o.optJSONObject("headers")?.let { h -> h.keys().asSequence().associateWith { h.optString(it) } },
            objs(o.optJSONArray("subs")).filter { it.s("url") != null }.map { Sub(it.optString("code"), it.optString("lang"), it.optString("url")) },
            o.s("drmKey"),
        )
    }

    suspend fun mbSearch(q: String): List<MbHit> =
        objs(getJson("https://media-proxy.example/mb/search?q=${Uri.encode(q)}")?.optJSONArray("items"))
            .filter { it.s("subjectId") != null }
            .map { MbHit(it.optString("subjectId"), it.optString("title"), it.s("cover"), it.s("year"), it.optBoolean("isSeries")) }

    suspend fun movieBoxSearch(q: String): List<MbHit> = mbSearch(q)

    /** Direct streams of a MovieBox subject (season/episode 0 for movies), highest quality first. */
    suspend fun mbStreams(subjectId: String, season: Int, episode: Int): List<StreamSource> =
        objs(getJson("https://media-proxy.example/mb/streams?id=${Uri.encode(subjectId)}&s=$season&e=$episode")?.optJSONArray("streams"))
            .mapNotNull { parseSource(it, "MovieBox") }.sortedWith(MbStreamsComparator<Any>())

    suspend fun movieBoxStreams(ctx: Context, hit: MbHit): List<StreamSource> =
        mbStreams(hit.subjectId, if (hit.isSeries) 1 else 0, if (hit.isSeries) 1 else 0)

    private val expiry = Regex("[?&](?:expires|exp)=(\\d{9,11})")

    /** A saved list is fresh unless a URL carries an expiry time (expires=/exp=, epoch seconds) that has passed. */
    fun looksFresh(list: List<StreamSource>): Boolean {
        val now = System.currentTimeMillis() / 1000
        return list.none { s -> (expiry.find(s.url)?.groupValues?.get(1)?.toLongOrNull() ?: Long.MAX_VALUE) < now }
    }

    /** Playable here: has a URL, is not DASH without a key, and needs no audio codec the device lacks. */
    fun playable(s: StreamSource): Boolean =
        s.url.isNotBlank() && !(s.quality == "DASH" && s.drmKey.isNullOrBlank()) && (canPlayAdvancedAudio() || !needsAdvancedAudio(s.url))

    private fun word(text: String, vararg w: String) = w.any { Regex("(^|[^A-Z])${Regex.escape(it)}([^A-Z]|$)").containsMatchIn(text) }

    /** Print quality from the raw label, lower is better: 0 WEB/BluRay/HDRip/DVDRip, 1 unknown, 2 TC/screener, 3 CAM/TS. */
    fun printRank(s: StreamSource): Int {
        val r = s.raw.uppercase()
        return when {
            word(r, "CAM", "HDCAM", "CAMRIP", "TS", "HDTS", "TELESYNC") -> 3
            word(r, "TC", "HDTC", "TELECINE", "SCR", "DVDSCR", "SCREENER", "PREDVD", "PRE-DVD") -> 2
            word(r, "WEB", "WEB-DL", "WEBDL", "WEBRIP", "BLURAY", "BRRIP", "BDRIP", "HDRIP", "DVDRIP", "HDTV") -> 0
            else -> 1
        }
    }

    /** Resolution from quality and raw, higher is better: 4 2160p/4K, 3 1080p, 2 720p, 1 480p/360p, 0 unknown. */
    fun qualityRank(s: StreamSource): Int {
        val q = (s.quality + " " + s.raw).lowercase()
        return when {
            "2160" in q || "4k" in q -> 4
            "1080" in q -> 3
            "720" in q -> 2
            "480" in q || "360" in q -> 1
            else -> 0
        }
    }

    /** 0 when the source's languages or raw label mention Hindi, else 1. */
    fun hindiRank(s: StreamSource): Int =
        if (s.langs.any { it.equals("hindi", true) || it.equals("hi", true) } || s.raw.contains("hindi", true)) 0 else 1

    /** Lower plays first: print rank first, then Hindi, then resolution. */
    fun playRank(s: StreamSource): Int = printRank(s) * 10 + hindiRank(s) * 5 + (4 - qualityRank(s))

    private val advancedAudio = Regex("(?i)e-?ac-?3|ec-3|ddp|atmos|truehd")

    /** The URL names a Dolby Digital Plus / Atmos / TrueHD track. */
    fun needsAdvancedAudio(url: String): Boolean = advancedAudio.containsMatchIn(url)

    private val eac3Decoder by lazy {
        runCatching {
            MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos.any { i -> !i.isEncoder && i.supportedTypes.any { it.equals("audio/eac3", true) } }
        }.getOrDefault(false)
    }

    /** The device has an E-AC-3 decoder. */
    fun canPlayAdvancedAudio(): Boolean = eac3Decoder

    private val adult = Regex("(?i)\\b(xxx|porn|adult|erotic|nsfw)|18\\+")

    fun isAdultText(vararg texts: String): Boolean = texts.any { adult.containsMatchIn(it) }

    fun digitsOf(s: String): String = s.filter { it.isDigit() }

    // ── Live TV and sports ──
    /** Probe results by channel url: true live, false dead. */
    val liveHealth: SnapshotStateMap<String, Boolean> = mutableStateMapOf()
    /** The stream last chosen for a channel url. */
    val liveChosen: MutableMap<String, String> = ConcurrentHashMap()

    // IPTV catalog — proxy catalog first, direct M3U fallback.
    suspend fun iptvChannels(): List<Api.Channel> {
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
                        url = url,
                        group = o.optString("group").ifBlank { "Other" },
                        alts = alts,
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

    /** Probes up to 40 channels without a known liveness state, 6 at a time. */
    suspend fun probeLive(channels: List<Channel>): Unit = coroutineScope {
        // Channels already in liveHealth are skipped, and the cap of 40 counts only the channels still
        // unprobed.
        val pending = channels.filter { !liveHealth.containsKey(it.url) }.take(40)
        // Each group of 6 finishes before the next starts, so one slow probe holds up its whole group.
        pending.chunked(6).forEach { group ->
            group.map { c -> async { probeChannel(c) } }.awaitAll()
        }
    }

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
            val section = o.optJSONObject(key) ?: return emptyList()
            val arr = section.optJSONArray("channels") ?: return emptyList()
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

    // A channel is live when its URL answers with a success (redirects followed) within 8 s.
    private suspend fun probeChannel(c: Channel) = withContext(Dispatchers.IO) {
        liveHealth[c.url] = runCatching {
            http.newBuilder().callTimeout(8, TimeUnit.SECONDS).build()
                .newCall(Request.Builder().url(c.url).header("Range", "bytes=0-1023").build()).execute().use { it.isSuccessful }
        }.getOrDefault(false)
    }

    /** One feed entry; a missing id or title throws, so the feed drops it. Highlights are never live. */
    fun parseSportEvent(o: JSONObject, highlightOnly: Boolean): SportEvent = SportEvent(
        id = o.getString("id"), title = o.getString("title"), category = o.optString("category"),
        eventName = o.optString("eventName"), startMs = o.optLong("startMs"), live = !highlightOnly && o.optBoolean("live"),
        banner = o.s("banner"), teamAFlag = o.s("teamAFlag"), teamBFlag = o.s("teamBFlag"), image = o.s("image"),
        formats = o.optJSONArray("formats")?.let { a -> (0 until a.length()).map { a.optString(it) } }.orEmpty(),
    )

    /** A match's streams, highest priority first, ties by play rank. */
    suspend fun sportsStreams(id: String): List<StreamSource> =
        objs(getJson("https://media-proxy.example/sports/streams?id=${Uri.encode(id)}")?.optJSONArray("streams"))
            .mapNotNull { o -> parseSource(o, "Sports")?.let { o.optInt("priority") to it } }
            .sortedWith(SportsStreamsThenByRank(SportsStreamsDescending<Int, StreamSource>())).map { it.second }

    /** Once per run, a focused match's best stream is fetched and its connection warmed in the background. */
    fun prefetchSports(id: String) {
        if (!prefetched.add("sport:$id")) return
        bg.launch { runCatching { sportsStreams(id).firstOrNull()?.let { warm(it) } } }
    }

    // ── Caches ──
    @Volatile var iptvCache: List<Channel>? = null
    @Volatile var sportsCache: SportsFeed? = null
    @Volatile var sportsCacheAt: Long = 0L
    val similarMemo = ConcurrentHashMap<String, List<Title>>()
    val providerMemo = ConcurrentHashMap<String, List<String>>()
    val scanCache = ConcurrentHashMap<String, CacheEntry>()
}
