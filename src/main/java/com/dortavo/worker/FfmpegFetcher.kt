/*
 * Declares a fetch taking a URL, install directory, optional SHA-256 and retry count, returning a
 * Path.
 */
package com.dortavo.worker

import java.nio.file.Path

interface FfmpegFetcher {
    fun fetch(
        url: String,
        installDir: Path,
        binaryName: String,
        expectedSha256: String?,
        retries: Int
    ): Path
}
