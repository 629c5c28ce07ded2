/*
 * Serializable request body holding an install token; name defaults to null, so callers may omit
 * it.
 */
package com.dortavo.worker.adapter.api

import kotlinx.serialization.Serializable

@Serializable
internal data class InstallTokenClaimRequest(
    val token: String,
    val name: String? = null,
)
