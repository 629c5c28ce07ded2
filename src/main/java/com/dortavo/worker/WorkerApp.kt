/*
 * Starts a render worker and keeps it running until its job loop ends. It loads settings from an
 * install or working directory, picks a writable workspace, and starts a health server. If an
 * install token is present, it claims credentials before building the config, the API client, the
 * asset downloader and the render pipeline for the chosen modes. Two coroutines then share the
 * error and progress atomics: the runtime loop executes jobs and its callbacks write those values,
 * while the status loop reads them and rewrites the workspace status file on a fixed interval.
 * When the runtime loop finishes or fails, the status loop is cancelled.
 */
package com.dortavo.worker

import com.dortavo.worker.adapter.api.HttpWorkerApiClient
import com.dortavo.worker.adapter.api.NoopWorkerApiClient
import com.dortavo.worker.adapter.api.WorkerInstallTokenClient
import com.dortavo.worker.adapter.render.FfmpegRenderPipeline
import com.dortavo.worker.adapter.render.HttpAssetDownloader
import com.dortavo.worker.port.AssetDownloader
import com.dortavo.worker.port.InstallTokenClient
import com.dortavo.worker.port.RenderPayload
import com.dortavo.worker.port.RenderPipeline
import com.dortavo.worker.port.RenderProgress
import com.dortavo.worker.port.WorkerApiClient
import java.io.File
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Worker 진입점입니다. 워커 런타임을 시작하고 네트워크 루프를 유지합니다.
 */
fun main() {
    runWorkerApp()
}

/**
 * runBlocking holds the calling thread until both launched children finish, so this returns only
 * after the runtime loop ends and the status loop has been cancelled.
 */
@OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
fun runWorkerApp(
    log: Logger = LoggerFactory.getLogger("WorkerApp"),
    startedAt: String = Instant.now().toString(),
    envDir: Path = resolveEnvDirectory(),
): Unit = runBlocking {
    // This map is the base for the workspace and health settings; from the credential step on,
    // everything must read effectiveEnv, which may hold a claimed worker id and secret.
    val env = EnvLoader.load(envDir.toString())
    // Uses the first candidate that can be created and written to, or the first candidate as it
    // stands when none can.
    val workspace = selectWritableWorkspace(resolveWorkspaceCandidates(env))
    val healthOptions = resolveHealthServerOptions(env)
    val healthServer = WorkerHealthServer(workspace, healthOptions.port, healthOptions.allowFallback)
    // The port returned here, not the configured one, is what every status write reports.
    val healthActualPort = healthServer.start()
    // Credentials are claimed before WorkerConfig is built, so the config sees a freshly claimed
    // worker id and secret.
    val credentialResult = ensureWorkerCredentials(env, envDir, log)
    val effectiveEnv = credentialResult.env
    val config = WorkerConfig.fromEnv(effectiveEnv)
    log.info(
        "Worker starting: apiBaseUrl={}, workerId={}, heartbeatSeconds={}",
        config.apiBaseUrl,
        config.workerId ?: "(unset)",
        config.heartbeatSeconds,
    )
    // Only the exact value "http" selects the HTTP client and downloader; an unset mode (default
    // "noop") or any other value gets the noop client and stub downloader.
    val apiMode = resolveApiMode(effectiveEnv)
    val apiClient = createWorkerApiClient(apiMode, config)
    val assetDownloader = createAssetDownloader(apiMode)
    // 워커 버전을 작업 공간에 기록합니다.
    WorkerStateWriter.writeVersion(workspace, effectiveEnv)
    val renderMode = resolveRenderMode(effectiveEnv, apiMode)
    val statusIntervalSeconds = resolveStatusIntervalSeconds(effectiveEnv)

    // Seeded with any credential claim error, so the status loop reports it from its first pass
    // even though the IDLE write below clears it.
    val lastError = AtomicReference<String?>(credentialResult.error)
    val lastErrorAt = AtomicReference<String?>(if (credentialResult.error != null) Instant.now().toString() else null)
    val renderProgress = AtomicReference<RenderProgress?>(null)
    val errorLogLimit = resolveErrorLogLimit(effectiveEnv)
    credentialResult.error?.let { WorkerStateWriter.appendError(workspace, it, errorLogLimit) }

    // FFmpeg 경로를 준비합니다. 실패하면 오류와 OFFLINE 상태를 기록한 뒤 예외를 다시 던집니다.
    val ffmpegPath = if (renderMode == "ffmpeg") {
        try {
            FfmpegBootstrapper().resolve(effectiveEnv, workspace).toString()
        } catch (exception: Exception) {
            val message = exception.message ?: "ffmpeg bootstrap failed"
            lastError.set(message)
            lastErrorAt.set(Instant.now().toString())
            WorkerStateWriter.appendError(workspace, message, errorLogLimit)
            WorkerStateWriter.writeStatus(
                workspacePath = workspace,
                env = effectiveEnv,
                startedAt = startedAt,
                renderMode = renderMode,
                ffmpegPath = null,
                lastError = message,
                lastErrorAt = lastErrorAt.get(),
                status = WorkerStatus.OFFLINE,
                currentJobId = null,
                healthPort = healthActualPort,
            )
            // Rethrowing ends runWorkerApp before the pipeline or either loop exists, leaving
            // OFFLINE as the last status written.
            throw exception
        }
    } else {
        null
    }
    // This single IDLE write happens before the runtime exists; from then on the status loop owns
    // status updates.
    WorkerStateWriter.writeStatus(
        workspacePath = workspace,
        env = effectiveEnv,
        startedAt = startedAt,
        renderMode = renderMode,
        ffmpegPath = ffmpegPath,
        lastError = null,
        lastErrorAt = null,
        status = WorkerStatus.IDLE,
        currentJobId = null,
        healthPort = healthActualPort,
    )
    // In ffmpeg mode this probes the binary's encoders and throws if the configured codec is
    // rejected.
    val renderPipeline = createRenderPipeline(
        renderMode = renderMode,
        workspacePath = workspace,
        downloader = assetDownloader,
        ffmpegPath = ffmpegPath,
        config = config,
        log = log,
    )

    // The executor throws when a job has no payload and returns the job's output path after
    // rendering. Cleanup clears progress and deletes the workspace subdirectory named by the job
    // id. The error hook records the message and its time for the status loop and appends it to
    // the error log.
    val runtime = WorkerRuntime(
        config = config,
        apiClient = apiClient,
        // 렌더 진행률을 공유 상태와 작업 공간에 반영합니다.
        jobExecutor = { job ->
            val payload = job.payload ?: error("Render payload missing.")
            renderPipeline.execute(
                RenderPayload(
                    jobId = job.jobId,
                    segments = payload.segments,
                    imageGroups = payload.imageGroups,
                    absoluteTimeline = payload.absoluteTimeline,
                ),
            ) { progress ->
                renderProgress.set(progress)
                // Progress goes both to the shared reference read by the status loop and straight
                // to the workspace, so the file updates between status ticks.
                WorkerStateWriter.writeRenderProgress(workspace, progress)
            }
            resolveOutputPath(workspace, job.jobId)
        },
        jobCleanup = { job, _ ->
            renderProgress.set(null)
            WorkerStateWriter.clearRenderProgress(workspace)
            deleteRecursively(workspace.resolve(job.jobId))
        },
        onJobError = { _, message ->
            lastError.set(message)
            lastErrorAt.set(Instant.now().toString())
            renderProgress.set(null)
            WorkerStateWriter.appendError(workspace, message, errorLogLimit)
        },
    )
    // Status writing runs on Default and job work runs on IO, so a long render does not hold up
    // status ticks.
    val statusJob = launch(Dispatchers.Default) {
        statusLoop(
            runtime = runtime,
            env = effectiveEnv,
            renderProgress = renderProgress,
            workspace = workspace,
            startedAt = startedAt,
            renderMode = renderMode,
            ffmpegPath = ffmpegPath,
            lastError = lastError,
            lastErrorAt = lastErrorAt,
            healthPort = healthActualPort,
            log = log,
            statusIntervalSeconds = statusIntervalSeconds,
        )
    }
    val runtimeJob = launch(Dispatchers.IO) { runtimeLoop(runtime) }
    // The finally block cancels the status loop even when the runtime loop throws.
    awaitRuntimeAndShutdownStatus(
        awaitRuntime = { runtimeJob.join() },
        shutdownStatusLoop = { statusJob.cancelAndJoin() },
    )
}

/**
 * Returns only by throwing: either a cancellation raised at delay, or a fatal error rethrown from
 * the write. Example: an interval of 10 waits 10000 ms between writes, and 0 waits 1000 ms.
 */
internal suspend fun statusLoop(
    runtime: WorkerRuntime,
    env: Map<String, String>,
    renderProgress: AtomicReference<RenderProgress?>,
    workspace: Path,
    startedAt: String,
    renderMode: String,
    ffmpegPath: String?,
    lastError: AtomicReference<String?>,
    lastErrorAt: AtomicReference<String?>,
    healthPort: Int,
    log: Logger,
    statusIntervalSeconds: Long,
) {
    // Zero and negative intervals, which the resolver lets through, wait one second.
    val intervalMillis = statusIntervalSeconds.coerceAtLeast(1) * 1000
    while (true) {
        try {
            // A fresh runtime snapshot is taken on every pass, so status and current job id lag
            // real state by at most one interval.
            val snapshot = runtime.snapshot()
            val progress = renderProgress.get()
            // The reported status is OFFLINE whenever the worker id in effectiveEnv is blank,
            // whatever the runtime reports.
            WorkerStateWriter.writeStatus(
                workspacePath = workspace,
                env = env,
                startedAt = startedAt,
                renderMode = renderMode,
                ffmpegPath = ffmpegPath,
                lastError = lastError.get(),
                lastErrorAt = lastErrorAt.get(),
                status = resolveEffectiveStatus(env["DORTAVO_WORKER_ID"], snapshot.status),
                currentJobId = snapshot.currentJobId,
                healthPort = healthPort,
                progressPercent = progress?.progressPercent,
                stage = progress?.stage,
            )
        } catch (t: Throwable) {
            // VM errors are rethrown; any other failure is logged and retried on the next tick.
            if (isFatalError(t)) throw t
            log.warn("Failed to write worker status: {}", t.message, t)
        }
        // The delay sits outside the try, so cancellation from cancelAndJoin surfaces here and is
        // not swallowed by the catch.
        delay(intervalMillis)
    }
}

internal suspend fun runtimeLoop(runtime: WorkerRuntime) {
    runtime.runForever()
}

/**
 * toBooleanStrictOrNull accepts only lowercase "true" or "false"; any other text, such as "TRUE"
 * or "yes", falls back to true, and a non-numeric port falls back to 7070.
 */
internal fun resolveHealthServerOptions(env: Map<String, String>): HealthServerOptions {
    val port = env["DORTAVO_WORKER_HEALTH_PORT"]?.toIntOrNull() ?: 7070
    val allowFallback = env["DORTAVO_WORKER_HEALTH_PORT_FALLBACK"]?.toBooleanStrictOrNull() ?: true
    return HealthServerOptions(port = port, allowFallback = allowFallback)
}

/**
 * A missing or non-numeric value gives 10; zero and negatives pass through unchanged.
 */
internal fun resolveStatusIntervalSeconds(env: Map<String, String>): Long {
    return env["DORTAVO_WORKER_STATUS_INTERVAL_SECONDS"]?.toLongOrNull() ?: 10L
}

/**
 * A missing or non-numeric value gives 200.
 */
internal fun resolveErrorLogLimit(env: Map<String, String>): Int {
    return env["DORTAVO_WORKER_ERROR_LOG_LINES"]?.toIntOrNull() ?: 200
}

internal suspend fun awaitRuntimeAndShutdownStatus(
    awaitRuntime: suspend () -> Unit,
    shutdownStatusLoop: suspend () -> Unit,
) {
    try {
        awaitRuntime()
    } finally {
        shutdownStatusLoop()
    }
}

/**
 * VirtualMachineError covers OutOfMemoryError and StackOverflowError; ThreadDeath is matched by
 * class name rather than by type.
 */
internal fun isFatalError(t: Throwable): Boolean {
    return t is VirtualMachineError ||
        t.javaClass.name == "java.lang.ThreadDeath"
}

/**
 * A null or blank worker id forces OFFLINE; otherwise the runtime's status is passed through.
 */
internal fun resolveEffectiveStatus(workerId: String?, runtimeStatus: WorkerStatus): WorkerStatus {
    return when {
        workerId.isNullOrBlank() -> WorkerStatus.OFFLINE
        else -> runtimeStatus
    }
}

internal fun resolveApiMode(env: Map<String, String>): String {
    return env["DORTAVO_WORKER_API_MODE"] ?: "noop"
}

/**
 * Requests go unsigned when no HMAC secret is configured, because the signer is then null.
 */
internal fun createWorkerApiClient(apiMode: String, config: WorkerConfig): WorkerApiClient {
    return if (apiMode == "http") {
        HttpWorkerApiClient(
            apiBaseUrl = config.apiBaseUrl,
            timeoutSeconds = config.httpTimeoutSeconds,
            hmacSigner = config.hmacSecret?.let { HmacSigner(it) },
            workerId = config.workerId,
        )
    } else {
        NoopWorkerApiClient(apiBaseUrl = config.apiBaseUrl)
    }
}

internal fun createAssetDownloader(apiMode: String): AssetDownloader {
    return if (apiMode == "http") {
        HttpAssetDownloader()
    } else {
        StubAssetDownloader()
    }
}

/**
 * An explicit render mode wins; otherwise "http" API mode gives "ffmpeg" and anything else gives
 * "stub".
 */
internal fun resolveRenderMode(env: Map<String, String>, apiMode: String): String {
    return env["DORTAVO_WORKER_RENDER_MODE"] ?: if (apiMode == "http") "ffmpeg" else "stub"
}

/**
 * Any render mode other than "ffmpeg" gets the stub pipeline. A null FFmpeg path falls back to the
 * bare name "ffmpeg", which the process launcher looks up on PATH.
 */
internal fun createRenderPipeline(
    renderMode: String,
    workspacePath: Path,
    downloader: AssetDownloader,
    ffmpegPath: String?,
    config: WorkerConfig,
    log: Logger,
): RenderPipeline {
    return if (renderMode == "ffmpeg") {
        FfmpegRenderPipeline(
            workspaceDir = workspacePath,
            downloader = downloader,
            ffmpegPath = ffmpegPath ?: "ffmpeg",
            renderWidth = config.renderWidth,
            renderHeight = config.renderHeight,
            renderFps = config.renderFps,
            renderCrf = config.renderCrf,
            renderPreset = config.renderPreset,
            videoCodec = resolveVideoCodec(
                ffmpegPath ?: "ffmpeg",
                config.videoCodec,
                config.openH264Enabled,
                log,
            ),
            audioCodec = config.audioCodec,
            audioBitrateKbps = config.audioBitrateKbps,
            audioSampleRate = config.audioSampleRate,
        )
    } else {
        StubRenderPipeline(workspaceDir = workspacePath, downloader = downloader)
    }
}

/**
 * Priority is the workspace variable, then the install directory, then an OS default. "win" is
 * tested first, so an OS name containing it never reaches the mac or linux branches.
 */
internal fun resolveWorkspace(
    env: Map<String, String>,
    osName: String = System.getProperty("os.name"),
    installDir: Path? = detectInstallDir(),
): String {
    return env["DORTAVO_WORKER_WORKSPACE"] ?: installDir?.toString() ?: when {
        osName.lowercase().contains("win") -> "C:\\loopbox\\loopbox-worker"
        osName.lowercase().contains("mac") -> "/Applications/Dortavo/dortavo-worker"
        osName.lowercase().contains("linux") || osName.lowercase().contains("nux") ->
            "/opt/dortavo/dortavo-worker"
        else -> "data"
    }
}

/**
 * A detected install directory wins over the process working directory.
 */
internal fun resolveEnvDirectory(
    installDir: Path? = detectInstallDir(),
    workingDir: Path = Path.of(System.getProperty("user.dir")),
): Path {
    return installDir ?: workingDir
}

/**
 * Returns env unchanged when no token is set or when both id and secret already exist. A failed
 * claim is reported through the result's error, not thrown. On success the .env file and the
 * returned map both gain the id and secret and lose the token.
 */
internal fun ensureWorkerCredentials(
    env: Map<String, String>,
    envDir: Path,
    log: Logger,
    client: InstallTokenClient? = null,
): CredentialBootstrapResult {
    val installToken = env["DORTAVO_WORKER_INSTALL_TOKEN"]?.trim().orEmpty()
    if (installToken.isBlank()) {
        return CredentialBootstrapResult(env = env)
    }
    val hasWorkerId = env["DORTAVO_WORKER_ID"]?.isNotBlank() == true
    val hasSecret = env["DORTAVO_WORKER_SECRET"]?.isNotBlank() == true
    if (hasWorkerId && hasSecret) {
        return CredentialBootstrapResult(env = env)
    }
    val apiBaseUrl = env["DORTAVO_API_BASE_URL"] ?: "http://localhost:8080"
    val workerName = env["DORTAVO_WORKER_NAME"]
    val installClient = client ?: WorkerInstallTokenClient(apiBaseUrl)
    log.info("Claiming install token for worker registration.")
    val claimed = try {
        installClient.claim(installToken, workerName)
    } catch (exception: Exception) {
        val message = exception.message ?: "install token claim failed"
        log.warn("Install token claim failed: {}", message)
        return CredentialBootstrapResult(env = env, error = message)
    }
    // Removing the token from the file means the next start returns early at the blank-token check
    // instead of claiming again.
    val envFile = envDir.resolve(".env")
    val updated = readEnvFile(envFile)
    updated["DORTAVO_WORKER_ID"] = claimed.workerId
    updated["DORTAVO_WORKER_SECRET"] = claimed.hmacSecret
    updated.remove("DORTAVO_WORKER_INSTALL_TOKEN")
    writeEnvFile(envFile, updated)
    // The in-memory map is updated separately, because env was loaded before the file write and
    // would otherwise miss the new credentials.
    val merged = env.toMutableMap()
    merged["DORTAVO_WORKER_ID"] = claimed.workerId
    merged["DORTAVO_WORKER_SECRET"] = claimed.hmacSecret
    merged.remove("DORTAVO_WORKER_INSTALL_TOKEN")
    return CredentialBootstrapResult(env = merged)
}

/**
 * An explicit workspace or install directory yields a single candidate. Otherwise there is a
 * system-wide primary plus a per-user fallback. Example: on Linux with home /home/u and no
 * XDG_DATA_HOME, the candidates are /opt/dortavo/dortavo-worker and then
 * /home/u/.local/share/dortavo-worker.
 */
internal fun resolveWorkspaceCandidates(
    env: Map<String, String>,
    osName: String = System.getProperty("os.name"),
    installDir: Path? = detectInstallDir(),
    systemEnv: Map<String, String> = System.getenv(),
    userHome: String = System.getProperty("user.home"),
): List<Path> {
    val explicit = env["DORTAVO_WORKER_WORKSPACE"]
    if (explicit != null) {
        return listOf(Path.of(explicit))
    }
    if (installDir != null) {
        return listOf(installDir)
    }
    val normalized = osName.lowercase()
    // Both overrides were handled above, so this call always lands in resolveWorkspace's OS
    // default branch.
    val primary = Path.of(resolveWorkspace(env, osName, installDir))
    val fallback = when {
        normalized.contains("win") -> {
            val base = systemEnv["LOCALAPPDATA"]
                ?: systemEnv["APPDATA"]
                ?: userHome
            Path.of(base, "Dortavo", "dortavo-worker")
        }
        normalized.contains("mac") -> {
            Path.of(userHome, "Library", "Application Support", "Dortavo", "dortavo-worker")
        }
        normalized.contains("linux") || normalized.contains("nux") -> {
            val base = systemEnv["XDG_DATA_HOME"] ?: Path.of(userHome, ".local", "share").toString()
            Path.of(base, "dortavo-worker")
        }
        else -> Path.of("data")
    }
    // Comparing normalized paths keeps the same directory from being probed twice.
    return if (primary.normalize() == fallback.normalize()) listOf(primary) else listOf(primary, fallback)
}

internal fun selectWritableWorkspace(
    candidates: List<Path>,
    isWritable: (Path) -> Boolean = ::isWritablePath,
): Path {
    // An empty candidate list makes first() throw NoSuchElementException.
    return candidates.firstOrNull { isWritable(it) } ?: candidates.first()
}

/**
 * Probing has side effects: the directory is created, and a temp file is created and then deleted
 * inside it.
 */
internal fun isWritablePath(path: Path): Boolean {
    return try {
        Files.createDirectories(path)
        val testFile = Files.createTempFile(path, "dortavo-worker-", ".tmp")
        Files.deleteIfExists(testFile)
        true
    } catch (_: Exception) {
        false
    }
}

/**
 * Takes the location this class was loaded from, using it directly if it is a directory or its
 * parent if it is a jar. It returns null when that path contains a build or out segment
 * (case-insensitive), or when anything throws, so the callers fall back to the working directory
 * or OS defaults.
 */
internal fun detectInstallDir(): Path? {
    return try {
        val codeSource = FfmpegBootstrapper::class.java.protectionDomain?.codeSource?.location ?: return null
        val jar = Path.of(URI.create(codeSource.toString()))
        val base = if (Files.isDirectory(jar)) jar else jar.parent
        if (base == null || !Files.exists(base)) return null
        val normalized = base.normalize().toString().lowercase()
        if (normalized.contains("${File.separator}build${File.separator}")) return null
        if (normalized.contains("${File.separator}out${File.separator}")) return null
        base
    } catch (_: Exception) {
        null
    }
}

/**
 * Encoder lists are cached per FFmpeg path for the life of the process, including an empty set
 * from a failed probe.
 */
private val encoderCache = ConcurrentHashMap<String, Set<String>>()

/**
 * An empty encoder set skips all checks and returns the trimmed request. Otherwise libopenh264 is
 * rejected when OpenH264 is disabled, and any codec missing from the list throws. The libopenh264
 * check ignores case, but the list lookup does not.
 */
private fun resolveVideoCodec(
    ffmpegPath: String,
    requested: String,
    openH264Enabled: Boolean,
    log: Logger,
): String {
    val normalized = requested.trim()
    val encoders = loadEncoders(ffmpegPath)
    if (encoders.isEmpty()) {
        log.warn("FFmpeg encoders not detected. Using requested codec={}", normalized)
        return normalized
    }
    if (normalized.equals("libopenh264", ignoreCase = true) && !openH264Enabled) {
        throw IllegalStateException("OpenH264 is disabled but requested codec is libopenh264")
    }
    if (!encoders.contains(normalized)) {
        throw IllegalStateException("Requested codec '$normalized' is not available in ffmpeg encoders")
    }
    return normalized
}

/**
 * Runs "ffmpeg -hide_banner -encoders" with stderr merged into stdout and keeps lines that start
 * with V. Each kept line contributes its second whitespace-separated token, so "V..... libx264
 * H.264" yields libx264. readText blocks until the output closes, so the ten-second wait only
 * starts afterwards. Any exception yields an empty set, which computeIfAbsent then caches.
 */
private fun loadEncoders(ffmpegPath: String): Set<String> {
    return encoderCache.computeIfAbsent(ffmpegPath) {
        try {
            val process = ProcessBuilder(ffmpegPath, "-hide_banner", "-encoders")
                .redirectErrorStream(true)
                .start()
            val output = process.inputStream.bufferedReader().readText()
            process.waitFor(10, TimeUnit.SECONDS)
            output.lineSequence()
                .map { it.trim() }
                .filter { it.startsWith("V") && it.length >= 7 }
                .mapNotNull { line ->
                    val parts = line.split(Regex("\\s+"))
                    parts.getOrNull(1)
                }
                .toSet()
        } catch (_: Exception) {
            emptySet()
        }
    }
}
