/*
 * Reads ffmpeg "-progress" output one key=value line at a time and turns rendered time into a
 * percentage of the expected duration, reported through the callback. consume reports whether a
 * line belonged to that progress output.
 */
package com.dortavo.worker.adapter.render

import com.dortavo.worker.port.RenderProgress
import java.util.Locale

class FfmpegProgressParser(
    private val expectedDurationSeconds: Double,
    private val onProgress: (RenderProgress) -> Unit,
) {
    fun consume(line: String): Boolean {
        val separator = line.indexOf('=')
        // Lines with no '=' or with it at position 0 are not progress lines.
        if (separator <= 0) {
            return false
        }
        val key = line.substring(0, separator).trim()
        val value = line.substring(separator + 1).trim()
        when (key) {
            "progress" -> return true
            "out_time" -> handleTimestamp(value)
            "out_time_ms", "out_time_us" -> handleTimeMicros(value)
            "fps", "speed", "bitrate", "total_size", "frame", "dup_frames", "drop_frames", "out_time_q", "stream_0_0_q" -> Unit
            else -> return false
        }
        return true
    }

    private fun handleTimestamp(value: String) {
        // "00:01:30.500000" splits into 0, 1 and 30.5 and gives 90.5 seconds.
        val parts = value.split(":")
        if (parts.size != 3) {
            return
        }
        val hours = parts[0].toDoubleOrNull() ?: return
        val minutes = parts[1].toDoubleOrNull() ?: return
        val seconds = parts[2].toDoubleOrNull() ?: return
        update(hours * 3600 + minutes * 60 + seconds)
    }

    private fun handleTimeMicros(value: String) {
        val rendered = value.toDoubleOrNull() ?: return
        update(rendered / 1_000_000.0)
    }

    private fun update(renderedSeconds: Double) {
        // Without a positive expected length no percentage can be derived, so only the stage is
        // sent.
        if (expectedDurationSeconds <= 0.0) {
            onProgress(RenderProgress(progressPercent = null, stage = "Rendering"))
            return
        }
        // 90.5 s of a 180 s render gives 50.28, shown as "Rendering 50.3%"; clamping keeps
        // overshoot at 100.
        val progress = ((renderedSeconds / expectedDurationSeconds) * 100.0).coerceIn(0.0, 100.0)
        onProgress(
            RenderProgress(
                progressPercent = progress,
                stage = "Rendering %.1f%%".format(Locale.ROOT, progress),
            ),
        )
    }
}
