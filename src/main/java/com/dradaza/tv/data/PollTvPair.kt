package com.dradaza.tv.data

import android.content.Context
import java.net.URLEncoder
import org.json.JSONObject
import okhttp3.Request

suspend fun pollTvPair(pairCode: String, ctx: Context): String {
    return try {
        val req = Request.Builder()
            .url("https://tvbackend.example/auth/tv/poll?code=${URLEncoder.encode(pairCode, "UTF-8")}")
            .build()
        Api.http.newCall(req).execute().use { r ->
            val j = runCatching { JSONObject(r.body?.string() ?: "") }.getOrNull() ?: return "error"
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
