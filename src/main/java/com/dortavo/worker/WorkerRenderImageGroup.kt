/*
 * Serializable record pairing one image version and its URL with a span of segment indexes.
 */
package com.dortavo.worker

import kotlinx.serialization.Serializable

@Serializable
data class WorkerRenderImageGroup(
    val imageVersionId: String,
    val imageUrl: String,
    val segmentIndexStart: Int,
    val segmentIndexEnd: Int,
)
