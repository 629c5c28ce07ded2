/*
 * Wraps HttpClient.send so that any status outside 200..299 throws IllegalStateException through
 * error(), with a message made of the given prefix, the status code and, for string bodies, the
 * body text. sendStringOrThrow is the shortcut for callers that only want the response text.
 */
package com.dortavo.worker.adapter.api

import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

internal fun HttpClient.sendStringOrThrow(
    request: HttpRequest,
    errorPrefix: String
): String {
    val response = sendOrThrow(request, HttpResponse.BodyHandlers.ofString(), errorPrefix)
    return response.body()
}

internal fun <T> HttpClient.sendOrThrow(
    request: HttpRequest,
    bodyHandler: HttpResponse.BodyHandler<T>,
    errorPrefix: String
): HttpResponse<T> {
    val response = send(request, bodyHandler)
    val statusCode = response.statusCode()
    if (statusCode !in 200..299) {
        val message = buildHttpErrorMessage(errorPrefix, response)
        error(message)
    }
    return response
}

private fun <T> buildHttpErrorMessage(
    errorPrefix: String,
    response: HttpResponse<T>
): String {
    // Bodies from non-string handlers, such as byte arrays or files, give null here, so the
    // message then holds only the prefix and the status.
    val bodyText = response.body() as? String
    return if (bodyText != null) {
        "$errorPrefix: ${response.statusCode()} $bodyText"
    } else {
        "$errorPrefix: ${response.statusCode()}"
    }
}
