/*
 * Turns render requests into ffmpeg argument lists: one joins still images and audio clips back to
 * back, the other places visual and audio clips on an absolute timeline of fixed length. Both
 * methods start with the same quiet, overwrite-enabled prefix that writes key=value progress to
 * stdout, the format FfmpegProgressParser reads. They then add inputs and a filter graph, map the
 * labelled outputs, and add the shared encoding flags. addCodecOptions runs last because it
 * inserts its flags relative to the "-c:a" entry already in the list.
 */
package com.dortavo.worker.adapter.render

import com.dortavo.worker.WorkerVisualMediaType
import java.nio.file.Path
import java.util.Locale

class FfmpegCommandBuilder(private val settings: FfmpegRenderSettings) {
    /**
     * Shares the same settings, so the timeline filter graph and the encoding flags added here
     * agree on render values.
     */
    private val absoluteTimelineFilterGraphBuilder = FfmpegAbsoluteTimelineFilterGraphBuilder(settings)

    /**
     * Input order sets ffmpeg input indices: image i is input i, and its audio is input i +
     * segments.size.
     */
    fun buildSegmentCommand(
        segments: List<SegmentAsset>,
        outputPath: Path,
    ): List<String> {
        val command = mutableListOf(
            settings.ffmpegPath,
            "-y",
            "-hide_banner",
            "-loglevel",
            "error",
            "-progress",
            "pipe:1",
        )

        // Looping a single image with "-t" turns it into a video stream lasting exactly that
        // segment's duration.
        segments.forEach { segment ->
            command.addAll(
                listOf(
                    "-loop",
                    "1",
                    "-t",
                    segment.durationSeconds.toString(),
                    "-i",
                    segment.imagePath.toAbsolutePath().toString(),
                ),
            )
        }

        segments.forEach { segment ->
            command.addAll(
                listOf(
                    "-t",
                    segment.durationSeconds.toString(),
                    "-i",
                    segment.audioPath.toAbsolutePath().toString(),
                ),
            )
        }

        // With two segments these become "[s0][s1]" and "[2:a][3:a]", the scaled video labels and
        // the audio inputs that follow the images.
        val videoInputs = segments.indices.joinToString(separator = "") { "[s$it]" }
        val audioInputs = segments.indices.joinToString(separator = "") { "[${it + segments.size}:a]" }
        val filterComplex = buildString {
            // Each image is fitted to the render size before the concat, which needs equal sizes.
            segments.indices.forEach { index ->
                append("[$index:v]scale=")
                append(settings.renderWidth)
                append(':')
                append(settings.renderHeight)
                // For a 1920x1080 render and a 1000x1000 image, "decrease" scales it to 1080x1080,
                // and pad centres it with 420 px on each side; setsar=1 keeps pixels square.
                append(":force_original_aspect_ratio=decrease,pad=")
                append(settings.renderWidth)
                append(':')
                append(settings.renderHeight)
                append(":(ow-iw)/2:(oh-ih)/2,setsar=1[s$index];")
            }
            append(videoInputs)
            // The video and audio concats run separately, each with n equal to the segment count,
            // and produce the [v] and [a] labels mapped below.
            append("concat=n=${segments.size}:v=1:a=0[v];")
            append(audioInputs)
            append("concat=n=${segments.size}:v=0:a=1[a];")
            // The frame rate is set and the frames converted to yuv420p after the concat, so every
            // segment shares them.
            append("[v]fps=")
            append(settings.renderFps)
            append(",format=yuv420p[vout]")
        }

        // "-shortest" ends the output when its shorter stream ends, so video and audio whose
        // totals differ still give one length.
        command.addAll(
            listOf(
                "-filter_complex",
                filterComplex,
                "-map",
                "[vout]",
                "-map",
                "[a]",
                "-c:v",
                settings.videoCodec,
                "-b:v",
                "${settings.videoBitrateKbps}k",
                "-c:a",
                settings.audioCodec,
                "-b:a",
                "${settings.audioBitrateKbps}k",
                "-ar",
                settings.audioSampleRate.toString(),
                "-ac",
                "2",
                "-map_metadata",
                "-1",
                "-map_chapters",
                "-1",
                "-movflags",
                "+faststart",
                "-shortest",
                outputPath.toAbsolutePath().toString(),
            ),
        )

        // Apply CRF and preset options
        addCodecOptions(command)

        return command
    }

    fun buildAbsoluteTimelineCommand(
        durationSeconds: Double,
        audioAssets: List<AbsoluteAudioAsset>,
        visualAssets: List<AbsoluteVisualAsset>,
        outputPath: Path,
    ): List<String> {
        // A zero or negative length throws IllegalStateException before any argument is built.
        check(durationSeconds > 0.0) {
            "Absolute timeline duration must be positive."
        }

        val command = mutableListOf(
            settings.ffmpegPath,
            "-y",
            "-hide_banner",
            "-loglevel",
            "error",
            "-progress",
            "pipe:1",
        )

        // Visual inputs come first, taking indices 0 to visualAssets.size - 1, and the audio
        // inputs follow; the filter graph is built from these same two lists.
        visualAssets.forEach { asset ->
            if (asset.mediaType == WorkerVisualMediaType.IMAGE) {
                // Only images loop; video clips play once from their seek point.
                command.addAll(listOf("-loop", "1"))
            }
            // When the source length is null, the clip's timeline duration is read from the
            // source.
            val inputDurationSeconds = asset.sourceDurationSeconds ?: asset.durationSeconds
            // "-ss" before "-i" seeks within that input, and "-an" drops any audio track from
            // visual inputs so only audioAssets supply sound.
            command.addAll(
                listOf(
                    "-ss",
                    formatSeconds(asset.sourceStartSeconds),
                    "-t",
                    formatSeconds(inputDurationSeconds),
                    "-an",
                    "-i",
                    asset.mediaPath.toAbsolutePath().toString(),
                ),
            )
        }

        audioAssets.forEach { asset ->
            command.addAll(
                listOf(
                    "-ss",
                    formatSeconds(asset.sourceStartSeconds),
                    "-t",
                    formatSeconds(asset.durationSeconds),
                    "-i",
                    asset.audioPath.toAbsolutePath().toString(),
                ),
            )
        }

        val filterComplex = absoluteTimelineFilterGraphBuilder.build(
            durationSeconds = durationSeconds,
            audioAssets = audioAssets,
            visualAssets = visualAssets,
        )

        // The output "-t" trims the result to the requested timeline length whatever the inputs
        // run to.
        command.addAll(
            listOf(
                "-filter_complex",
                filterComplex,
                "-map",
                "[vout]",
                "-map",
                "[aout]",
                "-c:v",
                settings.videoCodec,
                "-b:v",
                "${settings.videoBitrateKbps}k",
                "-c:a",
                settings.audioCodec,
                "-b:a",
                "${settings.audioBitrateKbps}k",
                "-ar",
                settings.audioSampleRate.toString(),
                "-ac",
                "2",
                "-map_metadata",
                "-1",
                "-map_chapters",
                "-1",
                "-movflags",
                "+faststart",
                "-t",
                formatSeconds(durationSeconds),
                outputPath.toAbsolutePath().toString(),
            ),
        )

        addCodecOptions(command)
        return command
    }

    /**
     * Adding the value and then the flag at the same index leaves "-crf N" just before "-c:a";
     * preset goes in after that, giving "-crf N -preset P -c:a". If "-c:a" is absent the pairs are
     * appended at the end.
     */
    private fun addCodecOptions(command: MutableList<String>) {
        if (shouldIncludeCrf(settings.videoCodec)) {
            val audioCodecIndex = command.indexOf("-c:a")
            if (audioCodecIndex > 0) {
                command.add(audioCodecIndex, settings.renderCrf.toString())
                command.add(audioCodecIndex, "-crf")
            } else {
                command.add("-crf")
                command.add(settings.renderCrf.toString())
            }
        }
        if (shouldIncludePreset(settings.videoCodec)) {
            val audioCodecIndex = command.indexOf("-c:a")
            if (audioCodecIndex > 0) {
                command.add(audioCodecIndex, settings.renderPreset)
                command.add(audioCodecIndex, "-preset")
            } else {
                command.add("-preset")
                command.add(settings.renderPreset)
            }
        }
    }

    private fun shouldIncludePreset(codec: String): Boolean {
        // Trimming and lowercasing let " LibX264 " match too.
        val normalized = codec.trim().lowercase()
        return normalized == "libx264" || normalized == "libx265"
    }

    private fun shouldIncludeCrf(codec: String): Boolean {
        val normalized = codec.trim().lowercase()
        return normalized == "libx264" || normalized == "libx265"
    }

    /**
     * Three decimals with Locale.US always give a dot separator, so 2.5 becomes "2.500" whatever
     * the default locale is.
     */
    private fun formatSeconds(value: Double): String = String.format(Locale.US, "%.3f", value)
}
