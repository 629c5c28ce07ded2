/*
 * Serializable payload holding just the attempt number, for kotlinx.serialization.
 */
package com.dortavo.worker.adapter.api

import kotlinx.serialization.Serializable

@Serializable
data class UploadCompleteRequest(
    val attempt: Int
)
