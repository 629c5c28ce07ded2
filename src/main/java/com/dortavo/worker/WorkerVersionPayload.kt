/*
 * Holds the serializable version and build time written to `worker-version.json`.
 */
package com.dortavo.worker

import kotlinx.serialization.Serializable

@Serializable
internal data class WorkerVersionPayload(
    val version: String,
    val buildTime: String
)
