/*
 * Lists the states a worker reports: idle, busy or offline.
 */
package com.dortavo.worker

enum class WorkerStatus {
    IDLE,
    BUSY,
    OFFLINE
}
