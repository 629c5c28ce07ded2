/*
 * Bundles a job's segments and image groups with an optional absolute timeline, which defaults to
 * null; both lists must be given but may be empty.
 */
package com.dortavo.worker.port

import com.dortavo.worker.WorkerAbsoluteTimeline
import com.dortavo.worker.WorkerRenderImageGroup
import com.dortavo.worker.WorkerRenderSegment

data class RenderPayload(
    val jobId: String,
    val segments: List<WorkerRenderSegment>,
    val imageGroups: List<WorkerRenderImageGroup>,
    val absoluteTimeline: WorkerAbsoluteTimeline? = null,
)
