package com.dradaza.tv

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Test helper for answers the stand-in never gives (malformed feeds, failing sources): a loopback
 * server answering each path from [routes] (code to body; unknown paths 404) and counting requests
 * in [hits]. While open, `dradaza.backend` points at it; close() restores the previous value.
 */
class Canned : AutoCloseable {
    val routes = ConcurrentHashMap<String, Pair<Int, String>>()
    val hits = ConcurrentHashMap<String, AtomicInteger>()
    private val before: String? = System.getProperty("dradaza.backend")
    private val srv = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val path = ex.requestURI.path
            hits.getOrPut(path) { AtomicInteger() }.incrementAndGet()
            val (code, body) = routes[path] ?: (404 to "{}")
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
    val url = "http://127.0.0.1:${srv.address.port}"

    init { System.setProperty("dradaza.backend", url) }

    fun hits(path: String) = hits[path]?.get() ?: 0

    override fun close() {
        srv.stop(0)
        if (before == null) System.clearProperty("dradaza.backend") else System.setProperty("dradaza.backend", before)
    }
}
