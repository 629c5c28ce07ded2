/*
 * Serializable job-completion body that pairs an integer attempt number with an idempotency key
 * string.
 */
package com.dortavo.worker.adapter.api

import kotlinx.serialization.Serializable

@Serializable
data class JobCompleteRequest(
    val attempt: Int,
    val idempotencyKey: String,
)
