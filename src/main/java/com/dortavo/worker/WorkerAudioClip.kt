/*
 * Holds one audio clip's identifiers, URL and timing values in seconds, for kotlinx.serialization.
 */
package com.dortavo.worker

import kotlinx.serialization.Serializable

/**
 * When decoding, a missing sourceStartSeconds field takes its default of 0.0.
 */
@Serializable
data class WorkerAudioClip(
    val clipId: String,
    val musicVersionId: String,
    val audioUrl: String,
    val startTimeSeconds: Double,
    val durationSeconds: Double,
    val sourceStartSeconds: Double = 0.0
)
