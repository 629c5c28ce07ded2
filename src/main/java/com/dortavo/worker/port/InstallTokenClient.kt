/*
 * Exchanges an install token for worker credentials; the name defaults to null and may be omitted.
 */
package com.dortavo.worker.port

interface InstallTokenClient {
    fun claim(
        token: String,
        name: String? = null,
    ): InstallTokenClaimResult
}
