/*
 * Identifies a claimed job and its attempt number; the payload defaults to null.
 */
package com.dortavo.worker.port

import com.dortavo.worker.WorkerRenderPayload

data class RenderJob(
    val jobId: String,
    val attempt: Int,
    val payload: WorkerRenderPayload? = null,
)
