/*
 * Pairs a process exit code with its output text, visible only within this module.
 */
package com.dortavo.worker.adapter.render

internal data class ProcessResult(val exitCode: Int, val output: String)
