package com.dortavo.worker

private data class RuntimeState(
    val status: WorkerStatus = WorkerStatus.IDLE,
    val currentJobId: String? = null
)
