package com.dradaza.tv.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

private suspend fun getJson(url: String): JSONObject? = withContext(Dispatchers.IO) {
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
