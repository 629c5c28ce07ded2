/*
 * Downloads a render asset over HTTP into a job directory and returns the local path of the
 * written file. The directory is created first, and any file name that would land outside it is
 * refused before a request is sent.
 */
package com.dortavo.worker.adapter.render

import com.dortavo.worker.adapter.api.HttpTimeoutDefaults
import com.dortavo.worker.adapter.api.sendOrThrow
import com.dortavo.worker.port.AssetDownloader
import com.dortavo.worker.port.RenderAsset
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration

class HttpAssetDownloader(
    private val httpClient: HttpClient = HttpClient.newHttpClient(),
    private val timeoutSeconds: Long = HttpTimeoutDefaults.ASSET_TRANSFER_SECONDS
) : AssetDownloader {
    override fun download(asset: RenderAsset, jobDir: Path): Path {
        Files.createDirectories(jobDir)
        val baseDir = jobDir.toAbsolutePath().normalize()
        val target = baseDir.resolve(asset.fileName).normalize()
        // Both paths are normalized, so a name like "../x.mp3" resolves beside jobDir and fails
        // startsWith, and an absolute name fails too. An empty or "." name resolves to baseDir
        // itself and is rejected because it names no file.
        if (!target.startsWith(baseDir) || target == baseDir) {
            throw IllegalArgumentException("Asset file name resolves outside job directory: ${asset.fileName}")
        }
        val request = HttpRequest.newBuilder()
            .uri(URI.create(asset.url))
            .timeout(Duration.ofSeconds(timeoutSeconds))
            .GET()
            .build()
        val response = httpClient.sendOrThrow(request, HttpResponse.BodyHandlers.ofInputStream(), "Asset download failed")
        // Both streams are closed by use even if copying throws, and a file already at target is
        // truncated and overwritten.
        response.body().use { input ->
            Files.newOutputStream(target).use { output ->
                input.copyTo(output)
            }
        }
        return target
    }
}
