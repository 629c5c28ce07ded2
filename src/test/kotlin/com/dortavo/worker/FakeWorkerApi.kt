/*
 * Runs a loopback HTTP server on an OS-chosen port that stands in for the worker API, plus helpers
 * that build job JSON, make media with ffmpeg, start the worker app and poll its health endpoint.
 * Every request goes through handle, which records "METHOD path" and then routes it. /files,
 * /uploads and the install claim need no signature. Every other path must pass the HMAC check
 * against secrets, and is then either a long-poll claim served from queue or a per-job action.
 * Tests fill files, queue, tokens and stopJobs, then read calls, bodies and uploads. These are
 * concurrent collections because the server answers on its own pool threads.
 */
package com.dortavo.worker

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.io.path.createTempDirectory
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * An in-test worker API: queued jobs, install tokens, signed job requests, uploads and /files.
 * Requests are recorded as "METHOD path" in [calls]; bodies of POSTs in [bodies].
 */
class FakeWorkerApi(private val secrets: MutableMap<String, String> = ConcurrentHashMap(mapOf("w1" to "s3cret"))) {
    /**
     * Each element is a complete claim response body in JSON. A claim takes at most one element
     * per request.
     */
    val queue = LinkedBlockingQueue<String>()
    val files = ConcurrentHashMap<String, ByteArray>()
    /**
     * Job ids whose heartbeat replies stopRequested true.
     */
    val stopJobs: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /**
     * Install tokens that can each be claimed once, because a successful claim removes its token.
     */
    val tokens: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val calls = CopyOnWriteArrayList<String>()
    val bodies = ConcurrentHashMap<String, String>()
    val uploads = ConcurrentHashMap<String, ByteArray>()
    /**
     * Port 0 lets the OS pick a free port, and baseUrl can read it as soon as the server is
     * created, before start.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val baseUrl = "http://127.0.0.1:${server.address.port}"

    init {
        // One context for "/" catches every path. use closes the exchange after handle returns or
        // throws.
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        // A pool is needed because a claim can block in queue.poll for its whole long-poll wait.
        // With the default single dispatch thread, heartbeats and uploads would wait behind it.
        server.executor = java.util.concurrent.Executors.newCachedThreadPool()
        server.start()
    }

    /**
     * A delay of 0 closes the server at once, without waiting for open exchanges.
     */
    fun stop() = server.stop(0)

    /** The job's calls in order, by action, heartbeats left out. */
    fun jobCalls(jobId: String) =
        calls.filter { it.contains("/jobs/$jobId/") }.map { it.substringAfterLast('/') } - setOf("heartbeat")

    private fun handle(exchange: HttpExchange) {
        // The URI string keeps the query, so claim paths are matched by prefix and the signature
        // covers the query as well.
        val path = exchange.requestURI.toString()
        // The body is read before routing so the signature check and every branch see the same
        // bytes.
        val body = exchange.requestBody.readBytes()
        // Recorded before any check, so refused and unsigned requests also appear in calls.
        calls += "${exchange.requestMethod} $path"
        when {
            // A name that was never put in files gets 404 "missing", which tests use to make an
            // asset download fail.
            path.startsWith("/files/") ->
                files[path.removePrefix("/files/")]?.let { reply(exchange, 200, it) } ?: reply(exchange, 404, "missing")
            path.startsWith("/uploads/") -> {
                uploads[path.removePrefix("/uploads/")] = body
                reply(exchange, 200, "")
            }
            // The token is pulled from the JSON body with a regex. Removing it is the check
            // itself, so a second claim with the same token gets 403. A success registers w-new,
            // so later requests signed with the issued secret pass signed.
            path == "/api/worker/install/claim" -> {
                val token = Regex("\"token\":\"([^\"]*)\"").find(String(body))?.groupValues?.get(1)
                if (token == null || !tokens.remove(token)) return reply(exchange, 403, "unknown token")
                secrets["w-new"] = "issued-secret"
                reply(exchange, 200, """{"workerId":"w-new","hmacSecret":"issued-secret"}""")
            }
            // Reached only by API paths other than the install claim. From here on, a missing or
            // wrong signature gives 401.
            !signed(exchange, path, String(body)) -> reply(exchange, 401, "bad signature")
            path.startsWith("/api/worker/jobs/claim") -> {
                // Everything after "longPoll=" is taken as the wait, so that parameter has to end
                // the query. For example, ?longPoll=1 waits up to one second.
                val wait = path.substringAfter("longPoll=").toLong()
                reply(exchange, 200, queue.poll(wait, TimeUnit.SECONDS) ?: "{}")
            }
            else -> {
                // A path such as /api/worker/jobs/job-1/start splits into jobId "job-1" and action
                // "start".
                val (jobId, action) = path.removePrefix("/api/worker/jobs/").split('/')
                // Keyed by full path, so a repeated action keeps only its last body.
                bodies[path] = String(body)
                reply(
                    exchange,
                    200,
                    when (action) {
                        "heartbeat" -> """{"stopRequested":${jobId in stopJobs}}"""
                        "upload-url" -> """{"objectKey":"$jobId.mp4","uploadUrl":"$baseUrl/uploads/$jobId.mp4"}"""
                        "upload-complete" -> """{"objectKey":"$jobId.mp4"}"""
                        else -> "{}"
                    },
                )
            }
        }
    }

    /**
     * Recomputes the signature with HmacSigner over method, path with query, timestamp, nonce and
     * body. An unknown X-Worker-Id or any missing header fails before signing.
     */
    private fun signed(exchange: HttpExchange, path: String, body: String): Boolean {
        val headers = exchange.requestHeaders
        val secret = secrets[headers.getFirst("X-Worker-Id")] ?: return false
        val timestamp = headers.getFirst("X-Timestamp") ?: return false
        val nonce = headers.getFirst("X-Nonce") ?: return false
        val expected = HmacSigner(secret).sign(exchange.requestMethod, path, timestamp, nonce, body)
        return expected == headers.getFirst("X-Signature")
    }

    /**
     * A ByteArray is sent as is, and any other value is sent as its toString bytes.
     */
    private fun reply(exchange: HttpExchange, status: Int, body: Any) {
        val bytes = if (body is ByteArray) body else body.toString().toByteArray()
        // A length of -1 tells HttpServer there is no body, while 0 would switch to chunked
        // encoding.
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}

/** A segment job whose one segment uses [audio] and [image] from the fake API's /files. */
internal fun segmentJob(api: FakeWorkerApi, jobId: String, seconds: Int, audio: String = "tone.wav", image: String = "a.png") =
    """{"jobId":"$jobId","attempt":1,"payload":{"projectId":"p","videoId":"v","outputKey":"o",
    "segments":[{"musicVersionId":"m","audioUrl":"${api.baseUrl}/files/$audio","durationSeconds":$seconds}],
    "imageGroups":[{"imageVersionId":"i","imageUrl":"${api.baseUrl}/files/$image","segmentIndexStart":0,"segmentIndexEnd":0}]}}"""

/** Makes a media file with Debian's ffmpeg from lavfi input arguments. */
internal fun makeMedia(name: String, vararg input: String): Path {
    // A fresh temp folder on each call, so two files with the same name never collide.
    val target = createTempDirectory("media").resolve(name)
    // input holds ffmpeg arguments such as "-f", "lavfi", "-i", "sine=duration=3". -y overwrites,
    // and the target path comes last.
    val process = ProcessBuilder(listOf("ffmpeg", "-loglevel", "error", "-y") + input + target.toString())
        .redirectErrorStream(true).start()
    // Output is drained before waitFor so a full pipe cannot stall ffmpeg. Its stderr is merged in
    // and becomes the failure message.
    val output = process.inputStream.bufferedReader().readText()
    check(process.waitFor() == 0) { output }
    return target
}

/**
 * Starts runWorkerApp in a daemon thread with [settings] in a fresh .env, against a fresh workspace
 * and health port; returns the thread, the workspace and the port.
 */
internal fun startWorker(settings: Map<String, String>): Triple<Thread, Path, Int> {
    val envDir = createTempDirectory("worker")
    val workspace = envDir.resolve("workspace")
    // Binding port 0 and closing the socket finds a free port for the worker's health server to
    // take.
    val port = java.net.ServerSocket(0).use { it.localPort }
    // Intervals of one second keep the worker's loops fast. settings is added last, so its keys
    // replace these defaults.
    val all = mapOf(
        "DORTAVO_WORKER_WORKSPACE" to workspace.toString(),
        "DORTAVO_WORKER_HEALTH_PORT" to port.toString(),
        "DORTAVO_WORKER_STATUS_INTERVAL_SECONDS" to "1",
        "DORTAVO_WORKER_POLL_SECONDS" to "1",
        "DORTAVO_WORKER_LONG_POLL_SECONDS" to "1",
        "DORTAVO_WORKER_HEARTBEAT_SECONDS" to "1",
        "DORTAVO_WORKER_OPENH264_ENABLED" to "false",
        "DORTAVO_WORKER_VIDEO_CODEC" to "libx264",
    ) + settings
    Files.writeString(envDir.resolve(".env"), all.entries.joinToString("") { "${it.key}=${it.value}\n" })
    // runCatching keeps a failure in the worker from ending the thread with an uncaught exception.
    // As a daemon thread, it does not hold the JVM open.
    val thread = Thread { runCatching { runWorkerApp(envDir = envDir) } }.apply { isDaemon = true; start() }
    return Triple(thread, workspace, port)
}

/**
 * Calls check every 50 ms until it returns true, and throws IllegalStateException "timed out
 * waiting for <what>" once the deadline has passed.
 */
internal fun waitUntil(what: String, seconds: Int = 20, check: () -> Boolean) {
    val deadline = System.currentTimeMillis() + seconds * 1000
    while (!check()) {
        check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
        Thread.sleep(50)
    }
}

/**
 * getValue throws on a missing key. A JSON null comes back as the text "null".
 */
internal fun JsonObject.string(key: String): String = getValue(key).jsonPrimitive.content

/** Polls /health on the worker's port until the served status passes the check (10 s at most). */
internal fun waitForStatus(port: Int, check: (JsonObject) -> Boolean): JsonObject {
    // Holds the last parsed reply. A connection error or bad JSON leaves it null, for example
    // while the health server is not up yet.
    var status: JsonObject? = null
    waitUntil("a status that passes the check", seconds = 10) {
        status = runCatching {
            Json.parseToJsonElement(java.net.URI("http://127.0.0.1:$port/health").toURL().readText()).jsonObject
        }.getOrNull()
        status?.let(check) == true
    }
    // Not null here, because waitUntil returns only after check passed on a parsed status.
    return status!!
}
