/*
 * Value holder pairing a success flag with an exit code and output text.
 */
package com.dortavo.worker

internal data class FfmpegVersionResult(val success: Boolean, val exitCode: Int, val output: String)
