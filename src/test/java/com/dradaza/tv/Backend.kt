package com.dradaza.tv

import java.net.HttpURLConnection
import java.net.URL

/**
 * Test helper: starts the stand-in backend (stubs/backend.py with stubs/catalog.json) once per JVM
 * on a free loopback port, points the app at it through the `dradaza.backend` system property and
 * stops it when the JVM exits. Touch [url] (or call [start]) before the code under test makes requests.
 */
object Backend {
    private val proc: Process = ProcessBuilder("python3", "stubs/backend.py", "stubs/catalog.json")
        .redirectError(ProcessBuilder.Redirect.INHERIT).start()

    /** Base URL of the stand-in, e.g. http://127.0.0.1:41234 */
    val url: String

    init {
        val line = proc.inputStream.bufferedReader().readLine() ?: error("stubs/backend.py did not start")
        url = "http://127.0.0.1:" + line.removePrefix("PORT ").trim().toInt()
        System.setProperty("dradaza.backend", url)
        Runtime.getRuntime().addShutdownHook(Thread { proc.destroy() })
    }

    fun start(): String = url

    /** GET on the stand-in, e.g. get("/_requests"); the body as text. */
    fun get(path: String): String = URL(url + path).readText()

    /** JSON array of the media requests the player made so far: [{"method","path","headers":{...}}]. */
    fun requests(): String = get("/_requests")

    fun clearRequests() {
        (URL("$url/_requests").openConnection() as HttpURLConnection).run { requestMethod = "DELETE"; responseCode; disconnect() }
    }
}
