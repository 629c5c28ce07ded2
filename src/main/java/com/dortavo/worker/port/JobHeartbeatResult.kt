/*
 * Reply to a job heartbeat; a default instance requests no stop.
 */
package com.dortavo.worker.port

data class JobHeartbeatResult(
    val stopRequested: Boolean = false,
)
