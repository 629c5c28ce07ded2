/*
 * Runs a worker loop that claims render jobs from the API, renders each one, uploads the output
 * and reports progress and outcome. runForever calls runOnce repeatedly with a pollSeconds pause
 * in between, and runOnce hands any claimed job to handleJob on the same thread. While a job runs,
 * a daemon heartbeat thread reports liveness and interrupts the render thread if the API asks to
 * stop. Status lives in an AtomicReference, so other threads can read currentStatus or snapshot
 * during a job. Fatal JVM errors are rethrown everywhere; other throwables are logged and passed
 * to onJobError.
 */
package com.dortavo.worker

import com.dortavo.worker.port.RenderJob
import com.dortavo.worker.port.WorkerApiClient
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.delay
import org.slf4j.LoggerFactory

class WorkerRuntime(
    private val config: WorkerConfig,
    private val apiClient: WorkerApiClient,
    private val jobExecutor: (RenderJob) -> Path? = { null },
    private val jobCleanup: (RenderJob, Path?) -> Unit = { _, _ -> },
    private val onJobError: (job: RenderJob?, message: String) -> Unit = { _, _ -> },
) {
    private val log = LoggerFactory.getLogger(javaClass)

    // The state is replaced as a whole object, so a reader never sees a status from one job paired
    // with the job id of another.
    private val runtimeState = AtomicReference(RuntimeState())

    fun currentStatus(): WorkerStatus = runtimeState.get().status

    fun snapshot(): WorkerRuntimeSnapshot {
        // The reference is read once, so both fields come from the same state.
        val state = runtimeState.get()
        return WorkerRuntimeSnapshot(
            status = state.status,
            currentJobId = state.currentJobId,
        )
    }

    suspend fun runForever() {
        while (true) {
            try {
                runOnce()
            } catch (t: Throwable) {
                if (t.isFatalError()) throw t
                log.error("Unexpected runtime error: {}", t.message, t)
                onJobError(null, t.message ?: "runtime failed")
            }
            // The pause also follows a finished job, so with pollSeconds 5 the next claim starts
            // 5000 ms later.
            delay(config.pollSeconds * 1000)
        }
    }

    fun runOnce() {
        val workerId = config.workerId
        // With no worker id the API is never called; runForever still sleeps and retries.
        if (workerId.isNullOrBlank()) {
            log.warn("Worker credentials missing. Set DORTAVO_WORKER_ID.")
            return
        }

        val job = try {
            apiClient.claimJob(config.claimLongPollSeconds)
        } catch (t: Throwable) {
            if (t.isFatalError()) throw t
            log.warn("Failed to claim job: {}", t.message, t)
            onJobError(null, t.message ?: "claim failed")
            return
        } ?: return

        handleJob(job)
    }

    private fun handleJob(job: RenderJob) {
        setBusy(job.jobId)
        var outputPath: Path? = null
        // This flag is shared with the heartbeat thread and tells a stop request apart from a real
        // render failure.
        val stopRequested = AtomicBoolean(false)
        val renderThread = Thread.currentThread()
        // A stop request from the API interrupts the rendering thread.
        val heartbeat = startJobHeartbeat(job) {
            stopRequested.set(true)
            renderThread.interrupt()
        }
        try {
            apiClient.reportJobStarted(job)
            // The default executor returns null, so without one every job is reported as failed.
            outputPath = jobExecutor(job)
                ?: error("Render output missing.")
            apiClient.uploadRenderResult(job, outputPath)

            try {
                // A failed delete is only logged, so the job is still reported completed.
                Files.deleteIfExists(outputPath)
            } catch (e: Exception) {
                log.warn("Failed to delete render output: path={}, reason={}", outputPath, e.message, e)
            }

            apiClient.reportJobCompleted(job)
        } catch (t: Throwable) {
            if (t.isFatalError()) throw t
            // A stopped job is reported neither to the API nor to onJobError.
            if (stopRequested.get()) {
                log.warn("Render job stopped by API request: jobId={}", job.jobId)
                return
            }
            try {
                apiClient.reportJobFailed(job, t.message ?: "job failed")
            } catch (reportError: Throwable) {
                if (reportError.isFatalError()) throw reportError
                log.warn("Failed to report job failure: {}", reportError.message, reportError)
            }
            onJobError(job, t.message ?: "job failed")
        } finally {
            heartbeat.stop()
            // Clears the interrupt a stop request set, so this thread's next claim is not
            // interrupted.
            if (stopRequested.get()) Thread.interrupted()
            try {
                // outputPath is still null here if the executor threw before returning.
                jobCleanup(job, outputPath)
            } catch (cleanupError: Exception) {
                log.warn("Failed to cleanup job workspace: {}", cleanupError.message, cleanupError)
            }
            setIdle()
        }
    }

    private fun startJobHeartbeat(
        job: RenderJob,
        onStopRequested: () -> Unit,
    ): JobHeartbeat {
        // The interval has a floor of one second, so a setting of 0 gives 1000 ms instead of a
        // busy loop.
        val intervalSeconds = config.heartbeatSeconds.coerceAtLeast(1)
        val intervalMillis = intervalSeconds * 1000
        val running = AtomicBoolean(true)
        val thread = Thread {
            while (running.get()) {
                try {
                    Thread.sleep(intervalMillis)
                    // Checked after sleeping, so a stop during the sleep sends no extra heartbeat.
                    if (!running.get()) break
                    val result = apiClient.reportJobHeartbeat(job)
                    if (result.stopRequested) {
                        onStopRequested()
                        break
                    }
                } catch (e: InterruptedException) {
                    // The interrupt flag is restored and the loop ends.
                    Thread.currentThread().interrupt()
                    break
                } catch (t: Throwable) {
                    if (t.isFatalError()) throw t
                    // Other heartbeat failures are logged, and the next beat is tried.
                    log.warn("Failed to report job heartbeat: {}", t.message, t)
                }
            }
        }
        // As a daemon, a leftover heartbeat thread cannot keep the JVM alive.
        thread.isDaemon = true
        thread.name = "dortavo-render-heartbeat-${job.jobId}"
        thread.start()
        return JobHeartbeat(running, thread)
    }

    private fun setBusy(jobId: String) {
        runtimeState.set(RuntimeState(status = WorkerStatus.BUSY, currentJobId = jobId))
    }

    private fun setIdle() {
        runtimeState.set(RuntimeState())
    }

    // ThreadDeath is matched by its class name, so the class is never referenced directly.
    private fun Throwable.isFatalError(): Boolean =
        this is VirtualMachineError ||
            javaClass.name == "java.lang.ThreadDeath"
}
