/*
 * Carries a heartbeat reply; a missing stopRequested key decodes as false.
 */
package com.dortavo.worker.adapter.api

import kotlinx.serialization.Serializable

@Serializable
data class WorkerJobHeartbeatResponse(
    val stopRequested: Boolean = false,
)
