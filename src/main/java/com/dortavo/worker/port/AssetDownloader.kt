/*
 * Fetches one render asset into a job directory and returns the resulting file path.
 */
package com.dortavo.worker.port

import java.nio.file.Path

interface AssetDownloader {
    fun download(
        asset: RenderAsset,
        jobDir: Path,
    ): Path
}
