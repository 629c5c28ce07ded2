/*
 * Implements WorkerApiClient without contacting apiBaseUrl: each call only logs its arguments
 * (failures at warn level) and returns a fixed answer. Because claimJob never yields a job, a
 * caller polling it never reaches the start, heartbeat, upload, completion or failure calls
 * through this client.
 */
package com.dortavo.worker.adapter.api

import com.dortavo.worker.port.JobHeartbeatResult
import com.dortavo.worker.port.RenderJob
import com.dortavo.worker.port.UploadResult
import com.dortavo.worker.port.WorkerApiClient
import org.slf4j.LoggerFactory
import java.nio.file.Path

class NoopWorkerApiClient(private val apiBaseUrl: String) : WorkerApiClient {
    private val log = LoggerFactory.getLogger(javaClass)

    override fun claimJob(longPollSeconds: Long): RenderJob? {
        log.info("Claim job: apiBaseUrl={}, longPollSeconds={}", apiBaseUrl, longPollSeconds)
        // Null means no job was claimed, and it comes back at once rather than waiting for
        // longPollSeconds.
        return null
    }

    override fun reportJobStarted(job: RenderJob) {
        log.info("Job started: jobId={}", job.jobId)
    }

    override fun reportJobHeartbeat(job: RenderJob): JobHeartbeatResult {
        log.info("Job heartbeat: jobId={}", job.jobId)
        // No stop is ever requested, so heartbeats never interrupt a job.
        return JobHeartbeatResult(
            stopRequested = false,
        )
    }

    override fun uploadRenderResult(job: RenderJob, filePath: Path): UploadResult {
        log.info("Job upload: jobId={}, filePath={}", job.jobId, filePath)
        // The file at filePath is never read or sent; only its path is logged.
        return UploadResult("noop")
    }

    override fun reportJobCompleted(job: RenderJob) {
        log.info("Job completed: jobId={}", job.jobId)
    }

    override fun reportJobFailed(job: RenderJob, reason: String) {
        log.warn("Job failed: jobId={}, reason={}", job.jobId, reason)
    }
}
