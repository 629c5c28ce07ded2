/*
 * Runs the whole worker app in a daemon thread against a FakeWorkerApi over signed HTTP. Each test
 * fills the fake API's files and queue, starts the worker with startWorker, and waits on recorded
 * calls or on /health. It then checks the order of job actions, the uploads, the served status and
 * the error log. tearDown interrupts the worker thread and stops the server.
 */
package com.dortavo.worker

import java.nio.file.Files
import kotlin.io.path.createTempDirectory
import kotlinx.serialization.json.JsonNull
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.slf4j.LoggerFactory

class WorkerJobCycleTest {
    private val api = FakeWorkerApi()
    /**
     * The id and secret match the fake API's default secrets, so signed requests pass.
     */
    private val http = mapOf(
        "DORTAVO_WORKER_API_MODE" to "http",
        "DORTAVO_API_BASE_URL" to api.baseUrl,
        "DORTAVO_WORKER_ID" to "w1",
        "DORTAVO_WORKER_SECRET" to "s3cret",
    )
    private var app: Thread? = null

    @AfterEach
    fun tearDown() {
        app?.interrupt()
        api.stop()
    }

    @Test
    fun `a claimed job is started, rendered, uploaded and completed with signed requests`() {
        // Stub rendering never reads these bytes, but the downloads still have to succeed.
        api.files["tone.wav"] = "audio".toByteArray()
        api.files["a.png"] = "image".toByteArray()
        api.queue += segmentJob(api, "job-1", 1)
        val (thread, workspace, port) = startWorker(http + ("DORTAVO_WORKER_RENDER_MODE" to "stub"))
        app = thread
        waitUntil("completion") { "complete" in api.jobCalls("job-1") }
        // Heartbeats are left out by jobCalls, so this is the exact action order.
        assertEquals(listOf("start", "upload-url", "upload-complete", "complete"), api.jobCalls("job-1"))
        assertTrue("GET /files/tone.wav" in api.calls && "GET /files/a.png" in api.calls)
        assertEquals("stub output for job-1", String(api.uploads.getValue("job-1.mp4")))
        // The job's folder in the workspace is removed after completion.
        waitUntil("job folder removal") { !Files.exists(workspace.resolve("job-1")) }
        // A status written after the job ended is IDLE with no job and no progress.
        val ended = System.currentTimeMillis()
        // Waits for a status file written after the job ended, so the status read next reflects
        // the idle state.
        waitUntil("a later status") {
            Files.getLastModifiedTime(workspace.resolve("worker-status.json")).toMillis() > ended
        }
        val status = waitForStatus(port) { true }
        assertEquals(listOf("IDLE", "", ""), listOf("status", "currentJobId", "stage").map { status.string(it) })
        assertEquals(JsonNull, status["progressPercent"])
    }

    @Test
    fun `a failed job is reported with its message and logged, and the next job still runs`() {
        api.files["tone.wav"] = "audio".toByteArray()
        api.files["a.png"] = "image".toByteArray()
        // missing.wav is not served, so its download gets 404. Queue order makes this job run
        // first.
        api.queue += segmentJob(api, "job-bad", 1, audio = "missing.wav")
        api.queue += segmentJob(api, "job-ok", 1)
        val (thread, workspace, port) = startWorker(http + ("DORTAVO_WORKER_RENDER_MODE" to "stub"))
        app = thread
        waitUntil("the second job") { "complete" in api.jobCalls("job-ok") }
        assertEquals(listOf("start", "fail"), api.jobCalls("job-bad"))
        // The message of the failure is sent in the body of the fail request.
        assertTrue(api.bodies.getValue("/api/worker/jobs/job-bad/fail").contains("Asset download failed: 404"))
        val status = waitForStatus(port) { it.string("lastError").isNotEmpty() }
        assertTrue(status.string("lastError").startsWith("Asset download failed: 404"))
        assertTrue(Files.readString(workspace.resolve("worker-errors.log")).contains("Asset download failed: 404"))
    }

    @Test
    fun `a stop request ends the render while it is BUSY, reports nothing, and the next claim works`() {
        // A 600 s mono tone at 8 kbit/s keeps the file small but makes the render long enough for
        // a stop to land mid-render.
        api.files["long.mp3"] = Files.readAllBytes(
            makeMedia("long.mp3", "-f", "lavfi", "-i", "sine=duration=600", "-ac", "1", "-b:a", "8k"),
        )
        api.files["tone.wav"] = Files.readAllBytes(makeMedia("tone.wav", "-f", "lavfi", "-i", "sine=duration=1"))
        api.files["a.png"] = Files.readAllBytes(makeMedia("a.png", "-f", "lavfi", "-i", "testsrc", "-frames:v", "1"))
        api.queue += segmentJob(api, "job-long", 600, audio = "long.mp3")
        // No stub render mode here, so a real ffmpeg process renders.
        val (thread, _, port) = startWorker(http + ("DORTAVO_WORKER_FFMPEG_PATH" to "/usr/bin/ffmpeg"))
        app = thread
        // BUSY with a non-null percent means ffmpeg is already reporting progress.
        val busy = waitForStatus(port) { it.string("status") == "BUSY" && it["progressPercent"] != JsonNull }
        assertEquals("job-long", busy.string("currentJobId"))
        assertTrue(busy.string("stage").startsWith("Rendering"))
        // From now on, heartbeats for this job reply stopRequested true.
        api.stopJobs += "job-long"
        waitForStatus(port) { it.string("status") == "IDLE" }
        // Waits until no child process of this JVM runs ffmpeg, showing the render process was
        // ended.
        waitUntil("ffmpeg to end") {
            ProcessHandle.current().descendants().noneMatch { it.info().command().orElse("").endsWith("ffmpeg") }
        }
        api.queue += segmentJob(api, "job-next", 1)
        waitUntil("the next job") { "complete" in api.jobCalls("job-next") }
        // A stopped job sends neither fail nor complete.
        assertEquals(listOf("start"), api.jobCalls("job-long"))
        // A stop is not recorded as an error.
        assertEquals("", waitForStatus(port) { true }.string("lastError"))
    }

    @Test
    fun `an install token is traded for an id and secret kept in env, and an unknown one is refused`() {
        api.tokens += "tok-1"
        val envDir = createTempDirectory("env")
        // The .env holds a name and the token. After the claim, the token line is gone and the
        // issued id and secret have been added.
        Files.writeString(envDir.resolve(".env"), "DORTAVO_WORKER_NAME=box\nDORTAVO_WORKER_INSTALL_TOKEN=tok-1\n")
        val env = mapOf("DORTAVO_WORKER_INSTALL_TOKEN" to "tok-1", "DORTAVO_API_BASE_URL" to api.baseUrl)
        val result = ensureWorkerCredentials(env, envDir, LoggerFactory.getLogger("test"))
        assertNull(result.error)
        assertEquals(
            mapOf("DORTAVO_WORKER_NAME" to "box", "DORTAVO_WORKER_ID" to "w-new", "DORTAVO_WORKER_SECRET" to "issued-secret"),
            readEnvFile(envDir.resolve(".env")),
        )
        // The fake API accepts only requests signed with the secret it issued.
        assertNull(createWorkerApiClient("http", WorkerConfig.fromEnv(result.env)).claimJob(0))

        // An unknown token gets 403. The worker is then expected to report OFFLINE and to log the
        // error.
        val (thread, workspace, port) = startWorker(
            mapOf("DORTAVO_WORKER_INSTALL_TOKEN" to "tok-unknown", "DORTAVO_API_BASE_URL" to api.baseUrl),
        )
        app = thread
        val status = waitForStatus(port) { it.string("status") == "OFFLINE" }
        assertTrue(status.string("lastError").startsWith("Install token claim failed: 403"))
        assertTrue(Files.readString(workspace.resolve("worker-errors.log")).contains("Install token claim failed: 403"))
    }
}
