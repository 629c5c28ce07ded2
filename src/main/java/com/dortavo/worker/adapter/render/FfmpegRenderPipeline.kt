/*
 * Renders one job to a video file by downloading its assets into a per-job directory, building an
 * ffmpeg command line and running it as a child process while reporting progress. execute takes
 * one of two paths: an absolute timeline of positioned audio and visual clips, or a list of
 * segments paired with image groups by index. Within one job, assets are cached by URL, so a URL
 * is downloaded at most once. The process's merged stdout and stderr are read on another thread
 * and fed to a progress parser, and the lines it does not take are kept for the failure message.
 * If the waiting thread is interrupted, the process and its descendants are killed.
 */
package com.dortavo.worker.adapter.render

import com.dortavo.worker.WorkerAbsoluteTimeline
import com.dortavo.worker.WorkerVisualMediaType
import com.dortavo.worker.port.AssetDownloader
import com.dortavo.worker.port.RenderAsset
import com.dortavo.worker.port.RenderPayload
import com.dortavo.worker.port.RenderPipeline
import com.dortavo.worker.port.RenderProgress
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

class FfmpegRenderPipeline(
    private val workspaceDir: Path,
    private val downloader: AssetDownloader,
    ffmpegPath: String = "ffmpeg",
    renderWidth: Int = 1920,
    renderHeight: Int = 1080,
    renderFps: Int = 30,
    renderCrf: Int = 20,
    renderPreset: String = "medium",
    videoCodec: String = "libx264",
    audioCodec: String = "aac",
    audioBitrateKbps: Int = 192,
    audioSampleRate: Int = 48_000,
    private val outputFileName: String = "output.mp4",
    videoBitrateKbps: Int = 4_000,
) : RenderPipeline {
    /**
     * The settings are fixed at construction, so every job run by this instance uses the same
     * resolution, codecs and rate settings.
     */
    private val commandBuilder = FfmpegCommandBuilder(
        settings = FfmpegRenderSettings(
            ffmpegPath = ffmpegPath,
            renderWidth = renderWidth,
            renderHeight = renderHeight,
            renderFps = renderFps,
            renderCrf = renderCrf,
            renderPreset = renderPreset,
            videoCodec = videoCodec,
            audioCodec = audioCodec,
            audioBitrateKbps = audioBitrateKbps,
            audioSampleRate = audioSampleRate,
            videoBitrateKbps = videoBitrateKbps,
        ),
    )

    override fun execute(payload: RenderPayload, onProgress: (RenderProgress) -> Unit) {
        Files.createDirectories(workspaceDir)
        // The jobId is resolved directly under the workspace, so running the same jobId again
        // reuses its directory and overwrites the output file name.
        val jobDir = workspaceDir.toAbsolutePath().resolve(payload.jobId)
        Files.createDirectories(jobDir)

        onProgress(RenderProgress(progressPercent = 0.0, stage = "Preparing assets"))
        val outputPath = jobDir.resolve(outputFileName).toAbsolutePath()
        val command: List<String>
        val expectedDurationSeconds: Double

        val absoluteTimeline = payload.absoluteTimeline
        // When an absolute timeline is present it takes priority, and the segments and image
        // groups are not used at all.
        if (absoluteTimeline != null) {
            val (audioAssets, visualAssets) = resolveAbsoluteTimelineAssets(
                timeline = absoluteTimeline,
                jobDir = jobDir,
            )
            expectedDurationSeconds = absoluteTimeline.durationSeconds
            command = commandBuilder.buildAbsoluteTimelineCommand(
                durationSeconds = absoluteTimeline.durationSeconds,
                audioAssets = audioAssets,
                visualAssets = visualAssets,
                outputPath = outputPath,
            )
        } else {
            val segmentAssets = resolveSegmentAssets(payload, jobDir)
            // Only the segment path rejects empty input; an absolute timeline with no clips still
            // goes on to build a command.
            if (segmentAssets.isEmpty()) {
                error("No segments to render.")
            }
            // The parser uses this total to scale its percentage. For example, segments of 2.5, 4
            // and 3.5 seconds give 10.0 seconds.
            expectedDurationSeconds = segmentAssets.sumOf { it.durationSeconds }.toDouble()
            command = commandBuilder.buildSegmentCommand(segmentAssets, outputPath)
        }

        onProgress(RenderProgress(progressPercent = 0.0, stage = "Rendering"))
        val (exitCode, output) = runProcess(
            command = command,
            jobDir = jobDir,
            expectedDurationSeconds = expectedDurationSeconds,
            onProgress = onProgress,
        )
        // The error message includes only the captured non-progress output, which is usually where
        // ffmpeg's diagnostics appear.
        if (exitCode != 0) {
            error("ffmpeg failed: exit=$exitCode output=$output")
        }
        // A zero exit code alone is not trusted as success; the output file must also exist.
        if (!Files.exists(outputPath)) {
            error("ffmpeg did not produce output: $outputPath")
        }
        onProgress(RenderProgress(progressPercent = 100.0, stage = "Render complete"))
    }

    private fun resolveSegmentAssets(payload: RenderPayload, jobDir: Path): List<SegmentAsset> {
        val urlToPath = mutableMapOf<String, Path>()
        // Each segment uses the first image group whose inclusive index range contains it, so
        // overlapping ranges resolve to the group listed first. With groups 0..1 and 2..4, segment
        // 3 uses the second group. Segment 5 would match no group and fail the whole render.
        return payload.segments.mapIndexed { index, segment ->
            val image = payload.imageGroups.firstOrNull { group ->
                index in group.segmentIndexStart..group.segmentIndexEnd
            } ?: error("Image group missing for segment $index")
            // Because downloads are cached by URL, segments that share a URL share the first file.
            // For example, if segments 0 and 2 use the same audio URL, both point at audio-0 with
            // its extension.
            SegmentAsset(
                audioPath = downloadAsset(urlToPath, jobDir, segment.audioUrl, "audio-$index.${inferExtension(segment.audioUrl, "mp3")}").toAbsolutePath(),
                imagePath = downloadAsset(urlToPath, jobDir, image.imageUrl, "image-$index.${inferExtension(image.imageUrl, "png")}").toAbsolutePath(),
                durationSeconds = segment.durationSeconds,
            )
        }
    }

    private fun resolveAbsoluteTimelineAssets(
        timeline: WorkerAbsoluteTimeline,
        jobDir: Path,
    ): Pair<List<AbsoluteAudioAsset>, List<AbsoluteVisualAsset>> {
        // One map serves both clip lists, so a URL used for both audio and visual clips is
        // downloaded once, under the name from its first use.
        val urlToPath = mutableMapOf<String, Path>()
        val audioAssets = timeline.audioClips.mapIndexed { index, item ->
            AbsoluteAudioAsset(
                audioPath = downloadAsset(
                    urlToPath = urlToPath,
                    jobDir = jobDir,
                    url = item.audioUrl,
                    fileName = "absolute-audio-$index.${inferExtension(item.audioUrl, "mp3")}",
                ).toAbsolutePath(),
                startTimeSeconds = item.startTimeSeconds,
                durationSeconds = item.durationSeconds,
                sourceStartSeconds = item.sourceStartSeconds,
            )
        }
        // When the URL gives no usable extension, the fallback is png for IMAGE clips and mp4 for
        // every other media type.
        val visualAssets = timeline.visualClips.mapIndexed { index, item ->
            AbsoluteVisualAsset(
                mediaPath = downloadAsset(
                    urlToPath = urlToPath,
                    jobDir = jobDir,
                    url = item.mediaUrl,
                    fileName = "absolute-visual-$index.${inferExtension(item.mediaUrl, if (item.mediaType == WorkerVisualMediaType.IMAGE) "png" else "mp4")}",
                ).toAbsolutePath(),
                mediaType = item.mediaType,
                startTimeSeconds = item.startTimeSeconds,
                durationSeconds = item.durationSeconds,
                sourceStartSeconds = item.sourceStartSeconds,
                sourceDurationSeconds = item.sourceDurationSeconds,
            )
        }
        return audioAssets to visualAssets
    }

    // Downloads each distinct URL only once per job.
    private fun downloadAsset(
        urlToPath: MutableMap<String, Path>,
        jobDir: Path,
        url: String,
        fileName: String,
    ): Path =
        urlToPath.getOrPut(url) {
            // This runs only when the URL is not yet in the map. If the downloader throws, nothing
            // is stored and the exception ends the render.
            downloader.download(
                asset = RenderAsset(url = url, fileName = fileName),
                jobDir = jobDir,
            )
        }

    private fun inferExtension(url: String, fallback: String): String =
        try {
            // Only the URI path is examined, so the query string and fragment are ignored. A path
            // ending in clip.webm followed by a query gives webm. A last segment with no dot, or
            // with an extension longer than five characters, gives the fallback. A malformed URI
            // throws and also gives the fallback.
            val path = URI(url).path ?: return fallback
            val name = path.substringAfterLast('/', "")
            val ext = name.substringAfterLast('.', "")
            if (ext.isNotBlank() && ext.length <= 5) ext else fallback
        } catch (e: Exception) {
            fallback
        }

    private fun runProcess(
        command: List<String>,
        jobDir: Path,
        expectedDurationSeconds: Double,
        onProgress: (RenderProgress) -> Unit,
    ): ProcessResult {
        val process = ProcessBuilder(command)
            .directory(jobDir.toFile())
            .redirectErrorStream(true)
            .start()

        // Output is drained while the process runs, because a child whose output pipe fills can
        // block. This uses the common ForkJoinPool, so onProgress is called on that pool's thread,
        // not on the caller's.
        val outputFuture = CompletableFuture.supplyAsync {
            val output = StringBuilder()
            val parser = FfmpegProgressParser(
                expectedDurationSeconds = expectedDurationSeconds,
                onProgress = onProgress,
            )
            // Lines not consumed as progress are kept for error reporting.
            process.inputStream.bufferedReader().useLines { lines ->
                lines.forEach { line ->
                    if (!parser.consume(line)) {
                        output.append(line).append('\n')
                    }
                }
            }
            output.toString()
        }

        val exitCode =
            try {
                // The caller's thread blocks here until ffmpeg exits.
                process.waitFor()
            } catch (interrupted: InterruptedException) {
                destroyProcessTree(process)
                // The interrupt flag is restored before rethrowing, so code higher up can still
                // see that the thread was interrupted.
                Thread.currentThread().interrupt()
                throw IllegalStateException("ffmpeg interrupted and terminated.", interrupted)
            }
        // The reader gets up to five seconds after exit to finish. If it does not, get throws a
        // TimeoutException instead of returning.
        val output = outputFuture.get(5, TimeUnit.SECONDS)
        return ProcessResult(exitCode = exitCode, output = output)
    }

    private fun destroyProcessTree(process: Process) {
        // Descendants are stopped before the parent and asked to stop first. Only if the parent
        // has not exited after a three-second grace period are they all killed forcibly. The
        // descendant list is queried again for that step.
        process.toHandle()
            .descendants()
            .forEach { it.destroy() }
        process.destroy()
        val stopped = process.waitFor(3, TimeUnit.SECONDS)
        if (!stopped) {
            process.toHandle()
                .descendants()
                .forEach { it.destroyForcibly() }
            process.destroyForcibly()
        }
    }

}
