/*
 * Holds one visual clip's file, media kind and timeline placement; the filter builder reads a null
 * sourceDurationSeconds as the slot duration.
 */
package com.dortavo.worker.adapter.render

import com.dortavo.worker.WorkerVisualMediaType
import java.nio.file.Path

data class AbsoluteVisualAsset(
    val mediaPath: Path,
    val mediaType: WorkerVisualMediaType,
    val startTimeSeconds: Double,
    val durationSeconds: Double,
    val sourceStartSeconds: Double,
    val sourceDurationSeconds: Double? = null,
)
