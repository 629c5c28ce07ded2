package com.dortavo.worker

import java.net.ServerSocket
import java.net.URI
import java.nio.file.Files
import kotlin.io.path.createTempDirectory
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class WorkerStartupTest {
    @Test
    fun `start-up writes version and status and serves it OFFLINE without a worker id`() {
        val envDir = createTempDirectory("worker-start")
        val workspace = envDir.resolve("workspace")
        val port = ServerSocket(0).use { it.localPort }
        Files.writeString(
            envDir.resolve(".env"),
            "DORTAVO_WORKER_WORKSPACE=$workspace\nDORTAVO_WORKER_HEALTH_PORT=$port\n" +
                "DORTAVO_WORKER_STATUS_INTERVAL_SECONDS=0\nDORTAVO_WORKER_VERSION=9.9.9\n",
        )
        val app = Thread { runCatching { runWorkerApp(envDir = envDir) } }.apply { isDaemon = true; start() }
        try {
            // The status loop turns the first IDLE write into OFFLINE, since no worker id is set.
            val status = waitForStatus(port) { it["status"]?.jsonPrimitive?.content == "OFFLINE" }
            assertEquals(workspace.toString(), status.string("workspace"))
            assertEquals(port.toString(), status.string("healthPort"))
            assertEquals(status, Json.parseToJsonElement(Files.readString(workspace.resolve("worker-status.json"))))
            assertTrue(Files.readString(workspace.resolve("worker-version.json")).contains("\"9.9.9\""))
        } finally {
            app.interrupt()
        }
    }
}

internal fun JsonObject.string(key: String): String = getValue(key).jsonPrimitive.content

/** Polls /health on the worker's port until the served status passes the check (10 s at most). */
internal fun waitForStatus(port: Int, check: (JsonObject) -> Boolean): JsonObject {
    val deadline = System.currentTimeMillis() + 10_000
    while (true) {
        val status = runCatching {
            Json.parseToJsonElement(URI("http://127.0.0.1:$port/health").toURL().readText()).jsonObject
        }.getOrNull()
        if (status != null && check(status)) return status
        check(System.currentTimeMillis() < deadline) { "status not reached, last: $status" }
        Thread.sleep(100)
    }
}
