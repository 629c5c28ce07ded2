/*
 * Serializable claim payload whose defaults give IDLE status and a concurrency of one.
 */
package com.dortavo.worker.adapter.api

import kotlinx.serialization.Serializable

@Serializable
data class WorkerClaimRequest(
    val status: String = "IDLE",
    val maxConcurrency: Int = 1
)
