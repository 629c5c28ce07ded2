/*
 * Serializable response with required objectKey and uploadUrl; expiresAt may be absent when
 * decoding and then defaults to null.
 */
package com.dortavo.worker.adapter.api

import kotlinx.serialization.Serializable

@Serializable
data class WorkerUploadUrlResponse(
    val objectKey: String,
    val uploadUrl: String,
    val expiresAt: String? = null,
)
