/*
 * Timeout lengths in seconds, used as constructor defaults by the HTTP adapters.
 */
package com.dortavo.worker.adapter.api

internal object HttpTimeoutDefaults {
    const val API_SECONDS = 10L
    const val INSTALL_TOKEN_SECONDS = 10L
    const val ASSET_TRANSFER_SECONDS = 30L
    const val ASSET_UPLOAD_SECONDS = 600L
}
