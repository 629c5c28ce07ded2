/*
 * Holds the health server's port and whether fallback is allowed.
 */
package com.dortavo.worker

internal data class HealthServerOptions(
    val port: Int,
    val allowFallback: Boolean,
)
