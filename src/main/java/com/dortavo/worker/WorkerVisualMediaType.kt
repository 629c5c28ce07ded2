/*
 * Serializable set of the media kinds a visual clip may carry.
 */
package com.dortavo.worker

import kotlinx.serialization.Serializable

@Serializable
enum class WorkerVisualMediaType {
    IMAGE,
    LOOP_VIDEO,
}
