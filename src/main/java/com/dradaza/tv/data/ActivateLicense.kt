package com.dradaza.tv.data

import android.content.Context
import android.os.Build
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

// Activates a license key and stores the returned session token. Returns (ok, message).
internal suspend fun activateLicense(key: String, ctx: Context, confirmSwitch: Boolean = false): Pair<Boolean, String> {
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
                    true to "Activated"
                } else {
                    // A missing or blank error falls back to the status, e.g. "HTTP 403".
                    val err = json?.optString("error")?.takeIf { it.isNotBlank() } ?: "HTTP ${r.code}"
                    false to err
                }
            }
        } catch (e: Exception) {
            // Failures come back as (false, message) and are never rethrown.
            false to (e.message ?: "Network error")
        }
    }
}
