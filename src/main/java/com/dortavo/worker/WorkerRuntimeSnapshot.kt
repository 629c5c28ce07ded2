/*
 * Holds a worker's status together with the job it is running.
 */
package com.dortavo.worker

data class WorkerRuntimeSnapshot(
    val status: WorkerStatus,
    val currentJobId: String?
)
