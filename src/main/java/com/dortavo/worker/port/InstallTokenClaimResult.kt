/*
 * Holds the worker id and HMAC secret that claiming an install token yields.
 */
package com.dortavo.worker.port

data class InstallTokenClaimResult(
    val workerId: String,
    val hmacSecret: String,
)
