package com.dortavo.worker.adapter.render

/**
 * Exit code and collected output of one process run.
 */
private data class ProcessResult(val exitCode: Int, val output: String)
