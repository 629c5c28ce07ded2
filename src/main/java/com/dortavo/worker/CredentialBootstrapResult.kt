package com.dortavo.worker

data class CredentialBootstrapResult(
    val env: MutableMap<String, String>,
    val error: String? = null
)
