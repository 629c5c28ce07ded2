/*
 * Runs real ffmpeg renders through createRenderPipeline and checks the resulting mp4 with ffprobe
 * and ffmpeg analysis filters. Each test makes its inputs with makeMedia, serves them from a
 * FakeWorkerApi so the HttpAssetDownloader fetches them over HTTP, and renders into a temp
 * workspace. It then reads the file at resolveOutputPath. The private run, meanVolume and
 * frameLuma helpers start ffmpeg or ffprobe and parse their text output, so ffmpeg and ffprobe
 * must be on PATH and ffmpeg must also sit at /usr/bin/ffmpeg.
 */
package com.dortavo.worker

import com.dortavo.worker.adapter.render.HttpAssetDownloader
import com.dortavo.worker.port.RenderPayload
import com.dortavo.worker.port.RenderProgress
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createTempDirectory
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.slf4j.LoggerFactory

class FfmpegRenderTest {
    private val api = FakeWorkerApi()
    private val workspace = createTempDirectory("render")
    private val log = LoggerFactory.getLogger("test")
    /**
     * A tiny 64x64 frame at 10 fps keeps renders fast. probe expects exactly these values.
     */
    private val config = WorkerConfig.fromEnv(
        mapOf(
            "DORTAVO_WORKER_RENDER_WIDTH" to "64",
            "DORTAVO_WORKER_RENDER_HEIGHT" to "64",
            "DORTAVO_WORKER_RENDER_FPS" to "10",
            "DORTAVO_WORKER_VIDEO_CODEC" to "libx264",
        ),
    )

    @AfterEach
    fun tearDown() = api.stop()

    /**
     * Local copies of served files, so sources can be measured directly, as with low.wav.
     */
    private val made = mutableMapOf<String, Path>()

    private fun serve(name: String, vararg input: String): String {
        made[name] = makeMedia(name, *input)
        api.files[name] = Files.readAllBytes(made.getValue(name))
        return "${api.baseUrl}/files/$name"
    }

    private fun render(payload: RenderPayload): Pair<Path, List<RenderProgress>> {
        val progress = mutableListOf<RenderProgress>()
        // "ffmpeg" mode with the HTTP downloader, so every asset is fetched from the fake API's
        // /files.
        createRenderPipeline("ffmpeg", workspace, HttpAssetDownloader(), "/usr/bin/ffmpeg", config, log)
            .execute(payload) { progress += it }
        // Progress is collected by the callback during execute, so the list is complete when
        // execute returns.
        return resolveOutputPath(workspace, payload.jobId) to progress
    }

    @Test
    fun `segments with images of different sizes render to one mp4 at the configured size`() {
        val tone = serve("tone.wav", "-f", "lavfi", "-i", "sine=duration=3")
        val wide = serve("wide.png", "-f", "lavfi", "-i", "testsrc=size=640x360", "-frames:v", "1")
        val square = serve("square.png", "-f", "lavfi", "-i", "testsrc=size=400x400", "-frames:v", "1")
        // Segments of 1, 2 and 1 seconds give 4 s. Image a (640x360) covers segments 0–1 and image
        // b (400x400) covers segment 2, and both have to fit the 64x64 frame.
        val (output, progress) = render(
            RenderPayload(
                jobId = "seg",
                segments = listOf(1, 2, 1).map { WorkerRenderSegment(musicVersionId = "m", audioUrl = tone, durationSeconds = it) },
                imageGroups = listOf(
                    WorkerRenderImageGroup(imageVersionId = "a", imageUrl = wide, segmentIndexStart = 0, segmentIndexEnd = 1),
                    WorkerRenderImageGroup(imageVersionId = "b", imageUrl = square, segmentIndexStart = 2, segmentIndexEnd = 2),
                ),
            ),
        )
        // The 4.0 is the 1 + 2 + 1 seconds of the segments.
        assertEquals("h264 64 64 10/1|aac|4.0", probe(output))
        // All three segments use the same tone URL, yet it is requested only once.
        assertEquals(1, api.calls.count { it == "GET /files/tone.wav" })
        assertTrue(progress.any { it.stage.startsWith("Rendering ") && it.progressPercent!! > 0.0 })
        assertEquals(RenderProgress(progressPercent = 100.0, stage = "Render complete"), progress.last())
    }

    @Test
    fun `an absolute timeline places clips over black, loops a short video and keeps audio levels`() {
        val low = serve("low.wav", "-f", "lavfi", "-i", "sine=frequency=300:duration=2", "-ac", "2")
        val high = serve("high.wav", "-f", "lavfi", "-i", "sine=frequency=3000:duration=2", "-ac", "2")
        val image = serve("image.png", "-f", "lavfi", "-i", "testsrc=size=64x64", "-frames:v", "1")
        val loop = serve("loop.mp4", "-f", "lavfi", "-i", "testsrc=size=64x64:rate=10:duration=0.5", "-pix_fmt", "yuv420p")
        // A 4 s timeline: low tone from 0 to 2 s, then 1 s of the 2 s high tone from 2 to 3 s,
        // then silence. The image shows from 0 to 1 s, the 0.5 s loop fills 1 to 3 s (four
        // passes), and 3 to 4 s has no clip.
        val (output, _) = render(
            RenderPayload(
                jobId = "abs",
                segments = emptyList(),
                imageGroups = emptyList(),
                absoluteTimeline = WorkerAbsoluteTimeline(
                    durationSeconds = 4.0,
                    audioClips = listOf(
                        WorkerAudioClip(clipId = "1", musicVersionId = "m", audioUrl = low, startTimeSeconds = 0.0, durationSeconds = 2.0),
                        WorkerAudioClip(clipId = "2", musicVersionId = "m", audioUrl = high, startTimeSeconds = 2.0, durationSeconds = 1.0),
                    ),
                    visualClips = listOf(
                        WorkerVisualClip(
                            clipId = "i", mediaType = WorkerVisualMediaType.IMAGE, mediaVersionId = "i",
                            mediaUrl = image, startTimeSeconds = 0.0, durationSeconds = 1.0,
                        ),
                        WorkerVisualClip(
                            clipId = "l", mediaType = WorkerVisualMediaType.LOOP_VIDEO, mediaVersionId = "l",
                            mediaUrl = loop, startTimeSeconds = 1.0, durationSeconds = 2.0, sourceDurationSeconds = 0.5,
                        ),
                    ),
                ),
            ),
        )
        assertEquals("h264 64 64 10/1|aac|4.0", probe(output))
        val source = meanVolume(made.getValue("low.wav"), "0", "1", "anull")
        // Inner windows skip clip edges. The low-pass keeps only the 300 Hz tone, and a match to
        // the source within 1 dB shows the mix leaves levels unscaled.
        assertEquals(source, meanVolume(output, "0.2", "1.8", "lowpass=f=1000"), 1.0)
        assertEquals(source, meanVolume(output, "2.2", "2.8", "highpass=f=1000"), 1.0)
        // Nothing plays after 3 s, so the level is near digital silence.
        assertTrue(meanVolume(output, "3.2", "3.8", "anull") < -80.0)
        // The loop still moves late in its slot, and the timeline is black once it ends.
        assertTrue(frameLuma(output, "2.9") > 30.0)
        assertTrue(frameLuma(output, "3.5") < 20.0)
    }

    @Test
    fun `the video codec must be an ffmpeg encoder, and libopenh264 needs OpenH264 enabled`() {
        // Building the pipeline is enough to trigger the codec checks, so no render is run.
        fun pipeline(codec: String, openH264: String) = createRenderPipeline(
            "ffmpeg", workspace, HttpAssetDownloader(), "/usr/bin/ffmpeg",
            config.copy(videoCodec = codec, openH264Enabled = openH264.toBoolean()), log,
        )
        assertEquals(
            "OpenH264 is disabled but requested codec is libopenh264",
            assertThrows<IllegalStateException> { pipeline("libopenh264", "false") }.message,
        )
        // With OpenH264 enabled, the error comes from the encoder list, which the test expects
        // /usr/bin/ffmpeg not to contain libopenh264.
        assertEquals(
            "Requested codec 'libopenh264' is not available in ffmpeg encoders",
            assertThrows<IllegalStateException> { pipeline("libopenh264", "true") }.message,
        )
        // libx264 with OpenH264 off is expected to build without throwing.
        pipeline("libx264", "false")
    }
}

/**
 * Merges stderr because ffmpeg prints volumedetect and metadata results there. The exit code is
 * not checked.
 */
private fun run(vararg command: String): String {
    val process = ProcessBuilder(*command).redirectErrorStream(true).start()
    return process.inputStream.bufferedReader().readText().also { process.waitFor() }
}

/** "codec width height rate|codec|duration" of an mp4's video and audio streams. */
internal fun probe(file: Path): String = run(
    "ffprobe", "-v", "error", "-show_entries", "stream=codec_name,width,height,r_frame_rate:format=duration",
    "-of", "default=nw=1:nk=1", file.toString(),
).lines().filter { it.isNotBlank() }.let { "${it[0]} ${it[1]} ${it[2]} ${it[3]}|${it[4]}|${it.last().toDouble().let { d -> "%.1f".format(java.util.Locale.ROOT, d) }}" }

/**
 * Decodes only the from–to window, runs the given filter and then volumedetect, and parses a line
 * such as "mean_volume: -20.5 dB". It throws if ffmpeg printed no such line.
 */
private fun meanVolume(file: Path, from: String, to: String, filter: String): Double =
    Regex("mean_volume: (-?[0-9.]+) dB").find(
        run("ffmpeg", "-hide_banner", "-ss", from, "-to", to, "-i", file.toString(), "-af", "$filter,volumedetect", "-f", "null", "-"),
    )!!.groupValues[1].toDouble()

/**
 * Seeks to at, decodes one frame, and reads signalstats' YAVG (average luma) from the
 * metadata=print output.
 */
private fun frameLuma(file: Path, at: String): Double =
    Regex("YAVG=([0-9.]+)").find(
        run("ffmpeg", "-hide_banner", "-ss", at, "-i", file.toString(), "-frames:v", "1", "-vf", "signalstats,metadata=print", "-f", "null", "-"),
    )!!.groupValues[1].toDouble()
