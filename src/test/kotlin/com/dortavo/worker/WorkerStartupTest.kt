/*
 * Starts the worker with a fixed version, waits until its health port serves an OFFLINE status,
 * then checks that the served status matches worker-status.json in the workspace and that
 * worker-version.json holds the configured version.
 */
package com.dortavo.worker

import java.nio.file.Files
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class WorkerStartupTest {
    @Test
    fun `start-up writes version and status and serves it OFFLINE without a worker id`() {
        val (app, workspace, port) = startWorker(
            mapOf("DORTAVO_WORKER_STATUS_INTERVAL_SECONDS" to "0", "DORTAVO_WORKER_VERSION" to "9.9.9"),
        )
        try {
            // The status loop turns the first IDLE write into OFFLINE, since no worker id is set.
            val status = waitForStatus(port) { it.string("status") == "OFFLINE" }
            assertEquals(workspace.toString(), status.string("workspace"))
            assertEquals(port.toString(), status.string("healthPort"))
            // Comparing parsed JSON elements ignores whitespace and key order, so only the content
            // must match.
            assertEquals(status, Json.parseToJsonElement(Files.readString(workspace.resolve("worker-status.json"))))
            assertTrue(Files.readString(workspace.resolve("worker-version.json")).contains("\"9.9.9\""))
        } finally {
            // Runs in finally so the worker is interrupted even when an assertion fails.
            app.interrupt()
        }
    }
}
