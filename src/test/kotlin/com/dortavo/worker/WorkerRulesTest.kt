/*
 * Unit checks of worker rules: health server port fallback and shutdown, the choice of workspace,
 * trimming of the error log, when install tokens are claimed, and the no-op client and stub
 * pipeline used outside http mode.
 */
package com.dortavo.worker

import com.dortavo.worker.port.InstallTokenClaimResult
import com.dortavo.worker.port.InstallTokenClient
import com.dortavo.worker.port.RenderPayload
import java.net.BindException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createTempDirectory
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.slf4j.LoggerFactory

class WorkerRulesTest {
    private val log = LoggerFactory.getLogger("test")

    @Test
    fun `a busy health port falls back to a free one unless fallback is off, and stop ends its thread`() {
        // Holds a loopback port open so the health server finds it busy.
        ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { busy ->
            val workspace = createTempDirectory("health")
            val server = WorkerHealthServer(workspace, busy.localPort, allowFallback = true)
            // Threads that exist before start, so only threads the server starts are counted.
            val others = Thread.getAllStackTraces().keys
            val port = server.start()
            assertNotEquals(busy.localPort, port)
            // Before any status has been written, /health serves a starting status.
            assertEquals("{\"status\":\"starting\"}", URI("http://127.0.0.1:$port/health").toURL().readText())
            val threads = Thread.getAllStackTraces().keys.filter { it.name == "worker-health" } - others
            server.stop()
            threads.forEach { it.join(5000) }
            // All worker-health threads have ended after stop.
            assertEquals(listOf(false), threads.map { it.isAlive })
            // With fallback off, the busy port makes start throw.
            assertThrows<BindException> { WorkerHealthServer(workspace, busy.localPort, allowFallback = false).start() }
        }
        // "yes" turns fallback on, and the port defaults to 7070.
        val options = resolveHealthServerOptions(mapOf("DORTAVO_WORKER_HEALTH_PORT_FALLBACK" to "yes"))
        assertEquals(HealthServerOptions(port = 7070, allowFallback = true), options)
    }

    @Test
    fun `the workspace is the explicit one, else the first writable candidate`() {
        // An explicit workspace is the only candidate.
        assertEquals(listOf(Path.of("/w")), resolveWorkspaceCandidates(mapOf("DORTAVO_WORKER_WORKSPACE" to "/w"), installDir = Path.of("/i")))
        val candidates = resolveWorkspaceCandidates(
            emptyMap(), osName = "Linux", installDir = null, systemEnv = mapOf("XDG_DATA_HOME" to "/xdg"), userHome = "/home/u",
        )
        // On Linux with no install folder, the /opt path comes first, then one under
        // XDG_DATA_HOME.
        assertEquals(listOf(Path.of("/opt/dortavo/dortavo-worker"), Path.of("/xdg/dortavo-worker")), candidates)
        // The first candidate that passes the writability check is chosen.
        assertEquals(Path.of("/xdg/dortavo-worker"), selectWritableWorkspace(candidates) { it.startsWith("/xdg") })
        // When none is writable, the first candidate is used anyway.
        assertEquals(candidates.first(), selectWritableWorkspace(candidates) { false })
    }

    @Test
    fun `the error log keeps only the newest lines`() {
        val workspace = createTempDirectory("errors")
        (1..4).forEach { WorkerStateWriter.appendError(workspace, "error $it", limit = 3) }
        // With a limit of 3, four appends keep the last three. The text before the first space on
        // each line is cut off before comparing.
        assertEquals(listOf("error 2", "error 3", "error 4"), Files.readAllLines(workspace.resolve("worker-errors.log")).map { it.substringAfter(' ') })
    }

    @Test
    fun `no install token claim is made while an id and secret are both set`() {
        // A client whose claim throws, so any claim attempt shows up as an error.
        val refusing = object : InstallTokenClient {
            override fun claim(token: String, name: String?): InstallTokenClaimResult = error("claimed")
        }
        val env = mapOf("DORTAVO_WORKER_INSTALL_TOKEN" to "t", "DORTAVO_WORKER_ID" to "w", "DORTAVO_WORKER_SECRET" to "s")
        // With both id and secret set, env comes back unchanged, with no error and no claim.
        assertEquals(CredentialBootstrapResult(env = env), ensureWorkerCredentials(env, createTempDirectory("env"), log, refusing))
        val withoutSecret = env - "DORTAVO_WORKER_SECRET"
        // Without the secret, a claim is attempted, and its exception message becomes the error.
        assertEquals("claimed", ensureWorkerCredentials(withoutSecret, createTempDirectory("env"), log, refusing).error)
    }

    @Test
    fun `outside http mode the no-op client claims nothing and the stub pipeline writes stub files`() {
        val env = mapOf("DORTAVO_WORKER_API_MODE" to "noop")
        val apiMode = resolveApiMode(env)
        val config = WorkerConfig.fromEnv(env)
        // The no-op client returns no job.
        assertNull(createWorkerApiClient(apiMode, config).claimJob(1))
        val workspace = createTempDirectory("stub")
        // Render mode comes from env and API mode, and in noop mode it is expected to be the stub.
        // No ffmpeg path is given.
        val pipeline = createRenderPipeline(resolveRenderMode(env, apiMode), workspace, createAssetDownloader(apiMode), null, config, log)
        pipeline.execute(
            RenderPayload(
                jobId = "j",
                segments = listOf(WorkerRenderSegment(musicVersionId = "m", audioUrl = "http://x/a.mp3", durationSeconds = 1)),
                imageGroups = listOf(WorkerRenderImageGroup(imageVersionId = "i", imageUrl = "http://x/i.png", segmentIndexStart = 0, segmentIndexEnd = 0)),
            ),
        ) {}
        // The stub downloader writes a line naming the URL in place of the file's content.
        assertEquals("stub download from http://x/a.mp3", Files.readString(workspace.resolve("j/audio-0.mp3")))
        // The stub pipeline writes a text output at the job's output path.
        assertEquals("stub output for j", Files.readString(resolveOutputPath(workspace, "j")))
    }
}
