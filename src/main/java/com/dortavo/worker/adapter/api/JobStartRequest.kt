package com.dortavo.worker.adapter.api

import kotlinx.serialization.Serializable

/**
 * Has the same attempt and idempotencyKey fields as JobFailRequest, without error.
 */
@Serializable
internal data class JobStartRequest(
    // 이번 시도의 attempt 번호.
    val attempt: Int,
    // 요청 멱등키.
    val idempotencyKey: String,
)
