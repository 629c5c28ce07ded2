/*
 * Serializable request body with a required Long contentLength and a required contentType string.
 */
package com.dortavo.worker.adapter.api

import kotlinx.serialization.Serializable

@Serializable
data class WorkerUploadUrlRequest(
    val contentLength: Long,
    val contentType: String,
)
