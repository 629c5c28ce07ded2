/*
 * Holds the worker status and current job id, defaulting to idle with no job.
 */
package com.dortavo.worker

internal data class RuntimeState(
    val status: WorkerStatus = WorkerStatus.IDLE,
    val currentJobId: String? = null
)
