/*
 * Carries a worker's status snapshot as a serializable data class that kotlinx.serialization can
 * encode and decode.
 */
package com.dortavo.worker

import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding fails when any key is missing; only progressPercent
 * accepts null.
 */
@Serializable
internal data class WorkerStatusPayload(
    val pid: Long,
    val startedAt: String,
    val workerId: String,
    val apiBaseUrl: String,
    val renderMode: String,
    val status: String,
    val currentJobId: String,
    val healthPort: Int,
    val workspace: String,
    val ffmpegPath: String,
    val ffmpegUrl: String,
    val ffmpegSha256: String,
    val lastError: String,
    val lastErrorAt: String,
    val progressPercent: Double?,
    val progress: String,
    val stage: String,
)
