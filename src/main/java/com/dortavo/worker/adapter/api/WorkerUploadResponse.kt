/*
 * Serializable response payload holding only one field, the objectKey string.
 */
package com.dortavo.worker.adapter.api

import kotlinx.serialization.Serializable

@Serializable
data class WorkerUploadResponse(val objectKey: String)
