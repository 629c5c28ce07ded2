/*
 * Stopping clears the shared running flag, then interrupts the thread to end any blocking sleep.
 */
package com.dortavo.worker

import java.util.concurrent.atomic.AtomicBoolean

internal class JobHeartbeat(
    private val running: AtomicBoolean,
    private val thread: Thread,
) {
    fun stop() {
        running.set(false)
        thread.interrupt()
    }
}
