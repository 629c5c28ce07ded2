/*
 * Serializable record of one visual clip: media reference, timeline start and duration in seconds.
 */
package com.dortavo.worker

import kotlinx.serialization.Serializable

/**
 * Both source fields have defaults, so decoding accepts input that omits them.
 */
@Serializable
data class WorkerVisualClip(
    val clipId: String,
    val mediaType: WorkerVisualMediaType,
    val mediaVersionId: String,
    val mediaUrl: String,
    val startTimeSeconds: Double,
    val durationSeconds: Double,
    val sourceStartSeconds: Double = 0.0,
    val sourceDurationSeconds: Double? = null,
)
