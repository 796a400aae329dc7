package com.dradaza.tv.data

import android.content.Context
import android.os.Build
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

// Starts a TV pairing session and returns its pair code and QR text.
internal suspend fun createTvPairSession(ctx: Context): Api.TvPairSession {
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
