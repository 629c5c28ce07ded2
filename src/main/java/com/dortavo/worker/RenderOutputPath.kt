/*
 * Builds a job's output path as workspace/jobId/fileName without touching the disk.
 */
package com.dortavo.worker

import java.nio.file.Path

fun resolveOutputPath(
    workspaceDir: Path,
    jobId: String,
    outputFileName: String = "output.mp4"
): Path = workspaceDir.resolve(jobId).resolve(outputFileName)
