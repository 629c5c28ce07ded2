/*
 * Covers a worker's job lifecycle: claim a job by long polling, report start and heartbeats,
 * upload the output, then report completion or failure.
 */
package com.dortavo.worker.port

import java.nio.file.Path

interface WorkerApiClient {
    /**
     * A null return means no job was handed out.
     */
    fun claimJob(longPollSeconds: Long): RenderJob?
    fun reportJobStarted(job: RenderJob)
    /**
     * Unless overridden, this returns a result with no stop requested.
     */
    fun reportJobHeartbeat(job: RenderJob): JobHeartbeatResult = JobHeartbeatResult()
    fun uploadRenderResult(
        job: RenderJob,
        filePath: Path,
    ): UploadResult
    fun reportJobCompleted(job: RenderJob)
    fun reportJobFailed(
        job: RenderJob,
        reason: String,
    )
}
