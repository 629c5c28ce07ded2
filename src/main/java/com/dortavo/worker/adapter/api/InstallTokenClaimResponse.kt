/*
 * Serializable response that carries the worker ID together with its HMAC secret string.
 */
package com.dortavo.worker.adapter.api

import kotlinx.serialization.Serializable

@Serializable
internal data class InstallTokenClaimResponse(
    val workerId: String,
    val hmacSecret: String,
)
