/*
 * Asset downloader that writes a small text file naming the asset URL instead of fetching the
 * asset.
 */
package com.dortavo.worker

import com.dortavo.worker.port.AssetDownloader
import com.dortavo.worker.port.RenderAsset
import java.nio.file.Files
import java.nio.file.Path

class StubAssetDownloader : AssetDownloader {
    override fun download(asset: RenderAsset, jobDir: Path): Path {
        Files.createDirectories(jobDir)
        val target = jobDir.resolve(asset.fileName)
        // An existing file is kept as is, so repeated calls return the same path without rewriting
        // it.
        if (!Files.exists(target)) {
            Files.writeString(target, "stub download from ${asset.url}")
        }
        return target
    }
}
