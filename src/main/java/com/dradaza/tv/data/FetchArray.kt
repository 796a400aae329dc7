package com.dradaza.tv.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray

private suspend fun getArray(url: String): JSONArray? = withContext(Dispatchers.IO) {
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
