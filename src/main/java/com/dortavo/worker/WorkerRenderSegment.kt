/*
 * Serializable description of one rendered audio segment.
 */
package com.dortavo.worker

import kotlinx.serialization.Serializable

@Serializable
data class WorkerRenderSegment(
    val musicVersionId: String,
    val audioUrl: String,
    val durationSeconds: Int,
)
