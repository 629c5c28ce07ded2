/*
 * Trades an install token, plus an optional name, for a worker id and HMAC secret by POSTing a
 * JSON request to the worker API. The request goes out through sendStringOrThrow with a failure
 * message, and the returned text is decoded and copied into the port's InstallTokenClaimResult.
 */
package com.dortavo.worker.adapter.api

import com.dortavo.worker.port.InstallTokenClaimResult
import com.dortavo.worker.port.InstallTokenClient
import java.net.URI
import java.net.http.HttpClient
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class WorkerInstallTokenClient(
    private val apiBaseUrl: String,
    private val httpClient: HttpClient = HttpClient.newHttpClient(),
    private val timeoutSeconds: Long = HttpTimeoutDefaults.INSTALL_TOKEN_SECONDS,
) : InstallTokenClient {
    /**
     * Unknown keys in the reply are skipped, so extra server fields don't break decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    override fun claim(token: String, name: String?): InstallTokenClaimResult {
        val requestBody = json.encodeToString(InstallTokenClaimRequest(token = token, name = name))
        // Trailing slashes are trimmed from the base URL, so a base ending in "/" still gives a
        // single slash before the path.
        val request = java.net.http.HttpRequest.newBuilder()
            .uri(URI.create(apiBaseUrl.trimEnd('/') + "/api/worker/install/claim"))
            .timeout(java.time.Duration.ofSeconds(timeoutSeconds))
            .header("Content-Type", "application/json")
            .POST(java.net.http.HttpRequest.BodyPublishers.ofString(requestBody))
            .build()

        val responseText = httpClient.sendStringOrThrow(request, "Install token claim failed")

        // Malformed JSON makes decoding throw, and nothing here catches it.
        val response = json.decodeFromString<InstallTokenClaimResponse>(responseText)
        return InstallTokenClaimResult(
            workerId = response.workerId,
            hmacSecret = response.hmacSecret,
        )
    }
}
