/*
 * Serializable timeline holding a total duration and separate audio and visual clip lists.
 */
package com.dortavo.worker

import kotlinx.serialization.Serializable

@Serializable
data class WorkerAbsoluteTimeline(
    val durationSeconds: Double,
    val audioClips: List<WorkerAudioClip>,
    val visualClips: List<WorkerVisualClip>,
)
