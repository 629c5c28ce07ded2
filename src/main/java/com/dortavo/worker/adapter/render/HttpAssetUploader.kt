/*
 * Sends a finished render file from disk to a caller-supplied URL as an HTTP PUT labelled
 * video/mp4, and discards the response body.
 */
package com.dortavo.worker.adapter.render

import com.dortavo.worker.adapter.api.HttpTimeoutDefaults
import com.dortavo.worker.adapter.api.sendOrThrow
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration

class HttpAssetUploader(
    private val httpClient: HttpClient = HttpClient.newHttpClient(),
    private val timeoutSeconds: Long = HttpTimeoutDefaults.ASSET_TRANSFER_SECONDS
) {
    fun upload(outputPath: Path, uploadUrl: String) {
        // A missing file fails here, with its path in the message, before any request is built;
        // otherwise BodyPublishers.ofFile would throw FileNotFoundException.
        if (!Files.exists(outputPath)) {
            throw IllegalStateException("Output missing: $outputPath")
        }
        val request = HttpRequest.newBuilder()
            .uri(URI.create(uploadUrl))
            .timeout(Duration.ofSeconds(timeoutSeconds))
            .header("Content-Type", "video/mp4")
            .PUT(HttpRequest.BodyPublishers.ofFile(outputPath))
            .build()
        httpClient.sendOrThrow(request, HttpResponse.BodyHandlers.discarding(), "Asset upload failed")
    }
}
