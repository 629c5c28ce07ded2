/*
 * Holds one audio clip's file and its timeline placement in seconds.
 */
package com.dortavo.worker.adapter.render

import java.nio.file.Path

data class AbsoluteAudioAsset(
    val audioPath: Path,
    val startTimeSeconds: Double,
    val durationSeconds: Double,
    val sourceStartSeconds: Double,
)
