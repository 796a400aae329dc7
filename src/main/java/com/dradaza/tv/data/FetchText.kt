package com.dradaza.tv.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

private suspend fun getText(url: String): String? = withContext(Dispatchers.IO) {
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
