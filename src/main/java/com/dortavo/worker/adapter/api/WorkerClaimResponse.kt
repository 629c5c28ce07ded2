/*
 * Holds a decoded job claim reply; every field defaults to null, so absent keys still decode.
 */
package com.dortavo.worker.adapter.api

import com.dortavo.worker.WorkerRenderPayload
import kotlinx.serialization.Serializable

@Serializable
data class WorkerClaimResponse(
    val jobId: String? = null,
    val attempt: Int? = null,
    val payload: WorkerRenderPayload? = null,
)
