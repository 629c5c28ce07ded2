/*
 * Holds the worker's settings (API address, optional credentials, polling and timeout intervals,
 * and video/audio render parameters), all built by fromEnv from a map of environment variables.
 * Each setting falls back to a fixed default when its variable is absent or does not parse, so
 * building a config never fails on bad input.
 */
package com.dortavo.worker

data class WorkerConfig(
    val apiBaseUrl: String,
    val workerId: String?,
    val workerSecret: String?,
    val heartbeatSeconds: Long,
    val pollSeconds: Long,
    val claimLongPollSeconds: Long,
    val httpTimeoutSeconds: Long,
    val hmacSecret: String?,
    val renderWidth: Int,
    val renderHeight: Int,
    val renderFps: Int,
    val renderCrf: Int,
    val renderPreset: String,
    val videoCodec: String,
    val openH264Enabled: Boolean,
    val audioCodec: String,
    val audioBitrateKbps: Int,
    val audioSampleRate: Int
) {
    companion object {
        /**
         * A numeric value that does not parse is treated like a missing one, with no error:
         * DORTAVO_WORKER_HEARTBEAT_SECONDS="45s" gives 30, not 45.
         */
        fun fromEnv(env: Map<String, String>): WorkerConfig {
            val baseUrl = env["DORTAVO_API_BASE_URL"] ?: "http://localhost:8080"
            // Only the worker ID, the worker secret and the HMAC secret can be null; every other
            // setting gets a default.
            val workerId = env["DORTAVO_WORKER_ID"]
            val workerSecret = env["DORTAVO_WORKER_SECRET"]
            val heartbeatSeconds = env["DORTAVO_WORKER_HEARTBEAT_SECONDS"]?.toLongOrNull() ?: 30
            val pollSeconds = env["DORTAVO_WORKER_POLL_SECONDS"]?.toLongOrNull() ?: 5
            val claimLongPollSeconds = env["DORTAVO_WORKER_LONG_POLL_SECONDS"]?.toLongOrNull() ?: 30
            val httpTimeoutSeconds = env["DORTAVO_WORKER_HTTP_TIMEOUT_SECONDS"]?.toLongOrNull() ?: 60
            // If no HMAC secret is set, the worker secret is used; if neither is set, hmacSecret
            // is null.
            val hmacSecret = env["DORTAVO_WORKER_HMAC_SECRET"] ?: workerSecret
            val renderWidth = env["DORTAVO_WORKER_RENDER_WIDTH"]?.toIntOrNull() ?: 1920
            val renderHeight = env["DORTAVO_WORKER_RENDER_HEIGHT"]?.toIntOrNull() ?: 1080
            val renderFps = env["DORTAVO_WORKER_RENDER_FPS"]?.toIntOrNull() ?: 30
            val renderCrf = env["DORTAVO_WORKER_RENDER_CRF"]?.toIntOrNull() ?: 20
            val renderPreset = env["DORTAVO_WORKER_RENDER_PRESET"] ?: "medium"
            val videoCodec = env["DORTAVO_WORKER_VIDEO_CODEC"] ?: "libopenh264"
            // The strict parse accepts only exactly "true" or "false", so "TRUE", "1" or "yes"
            // falls back to true.
            val openH264Enabled = env["DORTAVO_WORKER_OPENH264_ENABLED"]?.toBooleanStrictOrNull() ?: true
            val audioCodec = env["DORTAVO_WORKER_AUDIO_CODEC"] ?: "aac"
            val audioBitrateKbps = env["DORTAVO_WORKER_AUDIO_BITRATE_KBPS"]?.toIntOrNull() ?: 192
            val audioSampleRate = env["DORTAVO_WORKER_AUDIO_SAMPLE_RATE"]?.toIntOrNull() ?: 48000
            // Arguments are positional and must follow the constructor order; swapping two values
            // of the same type, such as renderWidth and renderHeight, would still compile.
            return WorkerConfig(
                baseUrl,
                workerId,
                workerSecret,
                heartbeatSeconds,
                pollSeconds,
                claimLongPollSeconds,
                httpTimeoutSeconds,
                hmacSecret,
                renderWidth,
                renderHeight,
                renderFps,
                renderCrf,
                renderPreset,
                videoCodec,
                openH264Enabled,
                audioCodec,
                audioBitrateKbps,
                audioSampleRate
            )
        }
    }
}
