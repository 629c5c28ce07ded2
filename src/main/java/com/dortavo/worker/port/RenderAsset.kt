/*
 * Describes one downloadable asset by its source URL and a file name.
 */
package com.dortavo.worker.port

data class RenderAsset(
    val url: String,
    val fileName: String,
)
