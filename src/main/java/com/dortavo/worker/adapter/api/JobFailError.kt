package com.dortavo.worker.adapter.api

import kotlinx.serialization.Serializable

/**
 * Serialized as the nested error object inside a JobFailRequest.
 */
@Serializable
internal data class JobFailError(
    // 사람이 읽을 수 있는 오류 메시지.
    val message: String,
)
