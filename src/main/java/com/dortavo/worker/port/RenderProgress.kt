/*
 * Progress snapshot made of a stage name and a percentage that may be null.
 */
package com.dortavo.worker.port

data class RenderProgress(
    val progressPercent: Double?,
    val stage: String,
)
