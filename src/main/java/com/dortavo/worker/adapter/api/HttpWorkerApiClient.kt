/*
 * Runs the worker side of the job lifecycle over HTTP: claim a job by long poll, report start,
 * send heartbeats, upload the rendered file, then report completion or failure. Every call goes
 * through postJson, which POSTs JSON to the base URL plus path, adds HMAC headers when configured,
 * and throws on non-2xx responses. Uploading takes three steps in order: ask for an upload URL
 * sized to the file, push the bytes with HttpAssetUploader, then post upload-complete to get the
 * object key. Start, heartbeat, complete and fail requests carry the idempotency key
 * jobId:attempt.
 */
package com.dortavo.worker.adapter.api

import com.dortavo.worker.HmacSigner
import com.dortavo.worker.adapter.render.HttpAssetUploader
import com.dortavo.worker.port.JobHeartbeatResult
import com.dortavo.worker.port.RenderJob
import com.dortavo.worker.port.UploadResult
import com.dortavo.worker.port.WorkerApiClient
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class HttpWorkerApiClient(
    private val apiBaseUrl: String,
    private val httpClient: HttpClient = HttpClient.newHttpClient(),
    private val timeoutSeconds: Long = HttpTimeoutDefaults.API_SECONDS,
    private val uploadTimeoutSeconds: Long = HttpTimeoutDefaults.ASSET_UPLOAD_SECONDS,
    private val hmacSigner: HmacSigner? = null,
    private val workerId: String? = null
) : WorkerApiClient {
    /**
     * ignoreUnknownKeys lets responses carry fields that the response classes don't declare
     * without failing to decode.
     */
    private val json = Json {
        ignoreUnknownKeys = true
    }

    override fun claimJob(longPollSeconds: Long): RenderJob? {
        val body = json.encodeToString(WorkerClaimRequest())
        // The long-poll seconds travel as a query parameter, so they are part of the path that
        // gets signed.
        val responseBody = postJson("/api/worker/jobs/claim?longPoll=${longPollSeconds}", body)
        return parseJob(responseBody)
    }

    override fun reportJobStarted(job: RenderJob) {
        // For job "job-7" on attempt 2 the key is "job-7:2", so every repeat of the same attempt
        // sends the same key.
        val request = JobStartRequest(
            attempt = job.attempt,
            idempotencyKey = "${job.jobId}:${job.attempt}"
        )
        postJson("/api/worker/jobs/${job.jobId}/start", json.encodeToString(request))
    }

    override fun reportJobHeartbeat(job: RenderJob): JobHeartbeatResult {
        // Heartbeats reuse the start request's shape, and the stopRequested flag from the response
        // is returned to the caller.
        val request = JobStartRequest(
            attempt = job.attempt,
            idempotencyKey = "${job.jobId}:${job.attempt}"
        )
        val response = postJson("/api/worker/jobs/${job.jobId}/heartbeat", json.encodeToString(request))
        val decoded = json.decodeFromString<WorkerJobHeartbeatResponse>(response)
        return JobHeartbeatResult(stopRequested = decoded.stopRequested)
    }

    override fun uploadRenderResult(job: RenderJob, filePath: Path): UploadResult {
        val uploadUrl = requestUploadUrl(job, filePath)
        // A new uploader using the longer upload timeout (600 seconds by default) is built on each
        // call, and upload-complete is posted only after upload returns.
        HttpAssetUploader(timeoutSeconds = uploadTimeoutSeconds).upload(filePath, uploadUrl.uploadUrl)
        val request = UploadCompleteRequest(
            attempt = job.attempt
        )
        val response = postJson("/api/worker/jobs/${job.jobId}/upload-complete", json.encodeToString(request))
        val uploadResponse = json.decodeFromString<WorkerUploadResponse>(response)
        return UploadResult(objectKey = uploadResponse.objectKey)
    }

    override fun reportJobCompleted(job: RenderJob) {
        val request = JobCompleteRequest(
            attempt = job.attempt,
            idempotencyKey = "${job.jobId}:${job.attempt}"
        )
        postJson("/api/worker/jobs/${job.jobId}/complete", json.encodeToString(request))
    }

    override fun reportJobFailed(job: RenderJob, reason: String) {
        val request = JobFailRequest(
            attempt = job.attempt,
            idempotencyKey = "${job.jobId}:${job.attempt}",
            error = JobFailError(message = reason)
        )
        postJson("/api/worker/jobs/${job.jobId}/fail", json.encodeToString(request))
    }

    private fun postJson(path: String, body: String): String {
        // trimEnd keeps a base URL that ends in '/' from producing a double slash before the path.
        val request = HttpRequest.newBuilder()
            .uri(URI.create(apiBaseUrl.trimEnd('/') + path))
            .timeout(Duration.ofSeconds(timeoutSeconds))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(body))
            .build()
        // The body string is signed here because the body publisher in the built request can't be
        // read back.
        val finalRequest = withHmacHeaders(request, path, body)
        return httpClient.sendStringOrThrow(finalRequest, "Worker API error")
    }

    // Rebuilds the request with signature headers; unsigned when signer or worker id is missing.
    private fun withHmacHeaders(request: HttpRequest, path: String, body: String): HttpRequest {
        val signer = hmacSigner ?: return request
        val workerIdValue = workerId ?: return request
        // The timestamp and nonce are new for every request and are sent next to the signature,
        // which covers the method, path, timestamp, nonce and body.
        val timestamp = Instant.now().toString()
        val nonce = UUID.randomUUID().toString()
        val signature = signer.sign(
            method = request.method(),
            path = path,
            timestamp = timestamp,
            nonce = nonce,
            body = body
        )
        // HttpRequest is immutable, so the existing headers are flattened into alternating name
        // and value entries, such as Content-Type then application/json, with one pair per value,
        // for headers(vararg) to copy.
        val headers = request.headers().map()
            .flatMap { entry -> entry.value.map { value -> entry.key to value } }
            .flatMap { (key, value) -> listOf(key, value) }
            .toTypedArray()

        return HttpRequest.newBuilder()
            .uri(request.uri())
            .method(request.method(), request.bodyPublisher().orElse(HttpRequest.BodyPublishers.noBody()))
            .timeout(request.timeout().orElse(Duration.ofSeconds(timeoutSeconds)))
            .headers(*headers)
            .header("X-Worker-Id", workerIdValue)
            .header("X-Timestamp", timestamp)
            .header("X-Nonce", nonce)
            .header("X-Signature", signature)
            .build()
    }

    private fun requestUploadUrl(job: RenderJob, filePath: Path): WorkerUploadUrlResponse {
        // Files.size throws IOException for a missing file before any request is sent, and the
        // content type is always declared as video/mp4.
        val contentLength = Files.size(filePath)
        val request = WorkerUploadUrlRequest(
            contentLength = contentLength,
            contentType = "video/mp4"
        )
        val responseBody = postJson("/api/worker/jobs/${job.jobId}/upload-url", json.encodeToString(request))
        return json.decodeFromString<WorkerUploadUrlResponse>(responseBody)
    }

    internal fun parseJob(body: String): RenderJob? {
        val response = json.decodeFromString<WorkerClaimResponse>(body)
        // A response without jobId means nothing was claimed and gives null, and a missing attempt
        // defaults to 1.
        val jobId = response.jobId ?: return null
        val attempt = response.attempt ?: 1
        return RenderJob(
            jobId = jobId,
            attempt = attempt,
            payload = response.payload
        )
    }
}
