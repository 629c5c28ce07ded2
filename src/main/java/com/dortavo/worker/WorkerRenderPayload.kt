/*
 * Holds one render request's ids, output key, segments, image groups and optional timeline in
 * serializable form.
 */
package com.dortavo.worker

import kotlinx.serialization.Serializable

/**
 * absoluteTimeline may be absent from decoded input, and its default then makes it null.
 */
@Serializable
data class WorkerRenderPayload(
    val projectId: String,
    val videoId: String,
    val outputKey: String,
    val segments: List<WorkerRenderSegment>,
    val imageGroups: List<WorkerRenderImageGroup>,
    val absoluteTimeline: WorkerAbsoluteTimeline? = null,
)
