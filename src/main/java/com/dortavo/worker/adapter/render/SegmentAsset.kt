/*
 * Groups one segment's audio path, image path and whole-second duration.
 */
package com.dortavo.worker.adapter.render

import java.nio.file.Path

data class SegmentAsset(
    val audioPath: Path,
    val imagePath: Path,
    val durationSeconds: Int
)
