/*
 * Turns absolute-timeline clips into one ffmpeg filter_complex string made of semicolon-joined
 * chains. Visual clips are time-shifted, fitted and overlaid in list order onto a black canvas,
 * with later clips drawn on top, ending at [vout]. Audio inputs are numbered after all visual
 * inputs, delayed to their start and mixed over silence, ending at [aout], so ffmpeg inputs must
 * be given in that order.
 */
package com.dortavo.worker.adapter.render

import com.dortavo.worker.WorkerVisualMediaType
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.round

class FfmpegAbsoluteTimelineFilterGraphBuilder(
    private val settings: FfmpegRenderSettings,
) {
    fun build(
        durationSeconds: Double,
        audioAssets: List<AbsoluteAudioAsset>,
        visualAssets: List<AbsoluteVisualAsset>,
    ): String {
        val parts = mutableListOf<String>()
        // The base canvas spans the full duration, so the output lasts that long even where no
        // clip covers it.
        parts += "color=c=black:s=${settings.renderWidth}x${settings.renderHeight}:r=${settings.renderFps}:d=${formatSeconds(durationSeconds)}[vbase]"
        appendVisualFilters(parts, visualAssets)
        appendAudioFilters(parts, durationSeconds, audioAssets, visualAssets.size)
        return parts.joinToString(";")
    }

    private fun appendVisualFilters(parts: MutableList<String>, visualAssets: List<AbsoluteVisualAsset>) {
        visualAssets.forEachIndexed { index, asset ->
            val sourceDurationSeconds = asset.sourceDurationSeconds ?: asset.durationSeconds
            // Frames per source pass, never fewer than one; 2.51 s at 30 fps gives ceil(75.3) =
            // 76.
            val sourceFrameCount = max(1, ceil(sourceDurationSeconds * settings.renderFps).toInt())
            // Only LOOP_VIDEO clips shorter than their slot repeat, and they are then trimmed to
            // the slot length.
            val loopFilter = if (
                asset.mediaType == WorkerVisualMediaType.LOOP_VIDEO &&
                sourceDurationSeconds < asset.durationSeconds
            ) {
                "loop=loop=-1:size=$sourceFrameCount:start=0,trim=duration=${formatSeconds(asset.durationSeconds)},"
            } else {
                ""
            }
            // setpts moves the clip's first frame to its timeline start; scale with decrease plus
            // a centred pad letterboxes it to the render size.
            parts += "[$index:v]${loopFilter}setpts=PTS-STARTPTS+${formatSeconds(asset.startTimeSeconds)}/TB," +
                "scale=${settings.renderWidth}:${settings.renderHeight}:force_original_aspect_ratio=decrease," +
                "pad=${settings.renderWidth}:${settings.renderHeight}:(ow-iw)/2:(oh-ih)/2," +
                "fps=${settings.renderFps},format=rgba[v$index]"
        }

        var previousVideo = "vbase"
        visualAssets.forEachIndexed { index, asset ->
            val next = if (index == visualAssets.lastIndex) "vcomposed" else "vtmp$index"
            val start = formatSeconds(asset.startTimeSeconds)
            val end = formatSeconds(asset.startTimeSeconds + asset.durationSeconds)
            parts += "[$previousVideo][v$index]overlay=enable='between(t,$start,$end)'[$next]"
            previousVideo = next
        }
        if (visualAssets.isEmpty()) {
            parts += "[vbase]format=yuv420p[vout]"
        } else {
            parts += "[vcomposed]format=yuv420p[vout]"
        }
    }

    private fun appendAudioFilters(
        parts: MutableList<String>,
        durationSeconds: Double,
        audioAssets: List<AbsoluteAudioAsset>,
        audioInputOffset: Int,
    ) {
        parts += "anullsrc=channel_layout=stereo:sample_rate=${settings.audioSampleRate}:d=${formatSeconds(durationSeconds)}[abase]"
        audioAssets.forEachIndexed { index, asset ->
            val inputIndex = audioInputOffset + index
            val delayMilliseconds = formatMilliseconds(asset.startTimeSeconds)
            // adelay gets the same millisecond delay for both stereo channels.
            parts += "[$inputIndex:a]asetpts=PTS-STARTPTS,aresample=${settings.audioSampleRate}," +
                "adelay=$delayMilliseconds|$delayMilliseconds[a$index]"
        }
        // The silent base is mixed in so the mix always reaches the full duration, and atrim cuts
        // off any clip that runs past it.
        val audioInputs = (listOf("[abase]") + audioAssets.indices.map { "[a$it]" }).joinToString("")
        // normalize=0 keeps each clip at its source level; amix would otherwise divide every input,
        // the silent base included, by the input count.
        parts += "${audioInputs}amix=inputs=${audioAssets.size + 1}:duration=longest:dropout_transition=0:normalize=0," +
            "atrim=0:${formatSeconds(durationSeconds)}[aout]"
    }

    /**
     * Locale.US keeps a dot separator, since a comma would split the ffmpeg filter; 1.23456
     * becomes 1.235.
     */
    private fun formatSeconds(value: Double): String = String.format(Locale.US, "%.3f", value)

    /**
     * Negative starts clamp to zero; 1.2346 s becomes 1235 ms.
     */
    private fun formatMilliseconds(value: Double): Long = round((value * 1000.0).coerceAtLeast(0.0)).toLong()
}
