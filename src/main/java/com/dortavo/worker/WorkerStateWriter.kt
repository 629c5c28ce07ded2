/*
 * Writes the worker's state into the workspace directory as files: a JSON status snapshot, a JSON
 * version record, a render-progress JSON and an error log capped at a number of lines. Each writer
 * creates the workspace directory first, and each JSON write replaces the whole file.
 * `writeStatus` lets I/O exceptions reach its caller, and so does `clearRenderProgress`. The
 * version, error-log and progress writers swallow I/O exceptions. No state is kept in memory
 * between calls; the files themselves are the only shared state.
 */
package com.dortavo.worker

import com.dortavo.worker.port.RenderProgress
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.time.Instant
import java.util.Locale
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * With `encodeDefaults` set, properties still at their default values are written out rather than
 * left out of the JSON.
 */
internal val workerStatusJson = Json { encodeDefaults = true }
internal val workerVersionJson = Json { encodeDefaults = true }

object WorkerStateWriter {
    fun writeStatus(
        workspacePath: Path,
        env: Map<String, String>,
        startedAt: String,
        renderMode: String,
        ffmpegPath: String?,
        lastError: String?,
        lastErrorAt: String?,
        status: WorkerStatus,
        currentJobId: String?,
        healthPort: Int,
        progressPercent: Double? = null,
        stage: String? = null,
    ) {
        val statusFile = workspacePath.resolve("worker-status.json")
        val pid = ProcessHandle.current().pid()
        // Missing environment entries and null arguments become empty strings, so those keys
        // always appear. The progress percent is formatted with `Locale.ROOT` to one decimal
        // place, so 42.36 becomes "42.4" with a dot separator, and null gives "".
        val payload = WorkerStatusPayload(
            pid = pid,
            startedAt = startedAt,
            workerId = env["DORTAVO_WORKER_ID"] ?: "",
            apiBaseUrl = env["DORTAVO_API_BASE_URL"] ?: "",
            renderMode = renderMode,
            status = status.name,
            currentJobId = currentJobId ?: "",
            healthPort = healthPort,
            workspace = workspacePath.toString(),
            ffmpegPath = ffmpegPath ?: "",
            ffmpegUrl = env["DORTAVO_WORKER_FFMPEG_DOWNLOAD_URL"] ?: "",
            ffmpegSha256 = env["DORTAVO_WORKER_FFMPEG_SHA256"] ?: "",
            lastError = lastError ?: "",
            lastErrorAt = lastErrorAt ?: "",
            progressPercent = progressPercent,
            progress = progressPercent?.let { String.format(Locale.ROOT, "%.1f", it) } ?: "",
            stage = stage ?: "",
        )
        // There is no catch here, so a failure to create the directory or to write the file
        // propagates to the caller.
        Files.createDirectories(workspacePath)
        Files.writeString(statusFile, workerStatusJson.encodeToString(payload))
    }

    fun writeVersion(workspacePath: Path, env: Map<String, String>) {
        val versionFile = workspacePath.resolve("worker-version.json")
        // This is an empty string when neither the environment variable nor the package's
        // implementation version is available.
        val version = resolveWorkerVersion(env) ?: ""
        val buildTime = env["DORTAVO_WORKER_BUILD_TIME"] ?: ""
        val payload = WorkerVersionPayload(version = version, buildTime = buildTime)
        try {
            Files.createDirectories(workspacePath)
            Files.writeString(versionFile, workerVersionJson.encodeToString(payload))
        } catch (_: Exception) {
        }
    }

    fun appendError(workspacePath: Path, message: String, limit: Int) {
        try {
            Files.createDirectories(workspacePath)
            val logFile = workspacePath.resolve("worker-errors.log")
            // A limit of zero or below is treated as 1, so the newest line is always kept.
            val resolvedLimit = limit.coerceAtLeast(1)
            val timestamp = Instant.now().toString()
            val line = "$timestamp $message${System.lineSeparator()}"
            Files.writeString(logFile, line, StandardOpenOption.CREATE, StandardOpenOption.APPEND)
            // Lines are counted after the append, so the new line is included. For example, with a
            // limit of 3 and 4 lines, the oldest line is dropped.
            val lineCount = Files.newBufferedReader(logFile).use { reader ->
                reader.lineSequence().count()
            }
            // Keep only the most recent lines.
            if (lineCount > resolvedLimit) {
                val lines = Files.readAllLines(logFile)
                val trimmed = lines.takeLast(resolvedLimit)
                Files.write(logFile, trimmed)
            }
        } catch (_: Exception) {
            // Error log failures are ignored.
        }
    }

    fun writeRenderProgress(workspacePath: Path, progress: RenderProgress) {
        val payload = buildJsonObject {
            put("progressPercent", progress.progressPercent)
            put("stage", progress.stage)
        }
        // Like the error log, a failed write is ignored so it never fails the render.
        try {
            Files.createDirectories(workspacePath)
            Files.writeString(workspacePath.resolve("render-progress.json"), payload.toString())
        } catch (_: Exception) {
        }
    }

    fun clearRenderProgress(workspacePath: Path) {
        // A missing file is not an error, but other delete failures propagate.
        Files.deleteIfExists(workspacePath.resolve("render-progress.json"))
    }

    private fun resolveWorkerVersion(env: Map<String, String>): String? {
        // The environment value wins even when it is blank; only the manifest value is checked for
        // blankness.
        env["DORTAVO_WORKER_VERSION"]?.let { return it }
        return WorkerHealthServer::class.java.`package`?.implementationVersion?.takeIf { it.isNotBlank() }
    }
}
