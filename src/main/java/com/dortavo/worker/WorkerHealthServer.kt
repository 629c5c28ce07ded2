package com.dortavo.worker

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class WorkerHealthServer(
    private val workspacePath: Path,
    private val port: Int,
    private val allowFallback: Boolean = true
) {
    private var server: HttpServer? = null
    /**
     * Holds the requested port until start succeeds, then the port the server actually bound.
     */
    private var boundPort: Int = port

    fun start(): Int {
        // A repeated start returns the existing port without binding a second server.
        if (server != null) {
            return boundPort
        }
        // Any bind failure, such as the port already being in use, leads to a retry on port 0
        // unless allowFallback is false, in which case the exception propagates.
        val httpServer = try {
            HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        } catch (ex: Exception) {
            if (!allowFallback) {
                throw ex
            }
            // Requested port unavailable: let the OS pick a free one.
            HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        }
        httpServer.createContext("/health") { exchange ->
            respond(exchange, readStatusJson())
        }
        httpServer.createContext("/status") { exchange ->
            respond(exchange, readStatusJson())
        }
        // A single named thread handles requests one at a time.
        httpServer.executor = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "worker-health")
        }
        httpServer.start()
        // Read from the live socket, because after binding to port 0 the real port is known only
        // once the server is bound.
        boundPort = httpServer.address.port
        server = httpServer
        return boundPort
    }

    fun stop() {
        server?.stop(0)
        // HttpServer.stop leaves the executor set in start running, and its thread would keep the
        // JVM alive.
        (server?.executor as? ExecutorService)?.shutdown()
        // boundPort keeps the last port after stop, so actualPort still reports it.
        server = null
    }

    fun actualPort(): Int = boundPort

    private fun readStatusJson(): String {
        val statusPath = workspacePath.resolve("worker-status.json")
        return if (Files.exists(statusPath)) {
            // The file is returned as-is, without checking that it is valid JSON.
            Files.readString(statusPath)
        } else {
            "{\"status\":\"starting\"}"
        }
    }

    private fun respond(exchange: HttpExchange, body: String) {
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.responseHeaders.add("Access-Control-Allow-Origin", "*")
        val bytes = body.toByteArray(Charsets.UTF_8)
        // The declared length is the UTF-8 byte count, not the character count, so bodies with
        // non-ASCII text still match; the status code is always 200, even for the starting
        // placeholder.
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { output ->
            output.write(bytes)
        }
    }
}
