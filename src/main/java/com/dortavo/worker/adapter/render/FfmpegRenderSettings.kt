/*
 * Holds immutable ffmpeg encoding settings with a default for every field, so callers override
 * only what differs through named arguments or copy().
 */
package com.dortavo.worker.adapter.render

data class FfmpegRenderSettings(
    val ffmpegPath: String = "ffmpeg",
    val renderWidth: Int = 1920,
    val renderHeight: Int = 1080,
    val renderFps: Int = 30,
    val renderCrf: Int = 20,
    val renderPreset: String = "medium",
    val videoCodec: String = "libx264",
    val audioCodec: String = "aac",
    val audioBitrateKbps: Int = 192,
    val audioSampleRate: Int = 48_000,
    val videoBitrateKbps: Int = 4000
)
