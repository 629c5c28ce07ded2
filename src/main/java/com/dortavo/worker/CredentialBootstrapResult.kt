/*
 * Pairs a map of environment values with an optional error message that defaults to null.
 */
package com.dortavo.worker

data class CredentialBootstrapResult(
    val env: Map<String, String>,
    val error: String? = null
)
