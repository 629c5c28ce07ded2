package com.dortavo.worker.adapter.api

import kotlinx.serialization.Serializable

/**
 * Property names are the serialized keys, so renaming one changes the payload.
 */
@Serializable
internal data class JobFailRequest(
    // 이번 시도의 attempt 번호.
    val attempt: Int,
    // 요청 멱등키.
    val idempotencyKey: String,
    val error: JobFailError,
)
