/*
 * Test helpers: a local HTTP server standing in for the config endpoint, loops that run
 * Robolectric's paused main looper while real background threads work, and a view-tree search.
 * ConfigServer is a JUnit rule, so its system property is set before an activity starts and
 * cleared after the test.
 */
package com.example.chatapp

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.sun.net.httpserver.HttpServer
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger

/** Serves the config a test sets on 127.0.0.1 and points the app's config fetch at it. */
class ConfigServer : ExternalResource() {
    @Volatile var status = 200
    @Volatile var body = ""
    val requests = AtomicInteger()
    private lateinit var server: HttpServer

    override fun before() {
        // Port 0 lets the OS pick a free port, which is read back for the URL.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/config.json") { exchange ->
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
            // The request is counted after the body is written, so a rising count means the reply
            // has been sent.
            requests.incrementAndGet()
        }
        server.start()
        System.setProperty("chatapp.config_url", "http://127.0.0.1:${server.address.port}/config.json")
    }

    override fun after() {
        System.clearProperty("chatapp.config_url")
        server.stop(0)
    }
}

/** Runs the main looper until [done] holds, while the app's IO work goes on in the background. */
fun idleUntil(done: () -> Boolean) {
    // Ten-second cap; past it, check throws IllegalStateException("timed out").
    val end = System.currentTimeMillis() + 10_000
    idleMainLooper()
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
        idleMainLooper()
    }
}

fun idleMainLooper() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper for [millis], for checks that something does not happen. */
fun idleFor(millis: Long) {
    val end = System.currentTimeMillis() + millis
    idleUntil { System.currentTimeMillis() >= end }
}

/**
 * Depth-first search, parent before children, including the root itself when it matches.
 */
fun <T : View> View.findAll(type: Class<T>): List<T> =
    (if (type.isInstance(this)) listOf(type.cast(this)) else emptyList()) +
        (if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).findAll(type) } else emptyList())
