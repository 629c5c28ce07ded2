/*
 * Carries the object key returned after a render result is uploaded.
 */
package com.dortavo.worker.port

data class UploadResult(
    val objectKey: String,
)
