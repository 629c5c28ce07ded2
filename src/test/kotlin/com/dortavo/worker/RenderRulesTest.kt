/*
 * Checks render rules without starting ffmpeg: the progress parser's percentages, the argument
 * list of the segment command, and the exact filter graph of an absolute timeline. Most assertions
 * compare literal substrings, so any formatting change in the builders means updating the expected
 * text.
 */
package com.dortavo.worker

import com.dortavo.worker.adapter.render.AbsoluteAudioAsset
import com.dortavo.worker.adapter.render.AbsoluteVisualAsset
import com.dortavo.worker.adapter.render.FfmpegAbsoluteTimelineFilterGraphBuilder
import com.dortavo.worker.adapter.render.FfmpegCommandBuilder
import com.dortavo.worker.adapter.render.FfmpegProgressParser
import com.dortavo.worker.adapter.render.FfmpegRenderSettings
import com.dortavo.worker.adapter.render.SegmentAsset
import com.dortavo.worker.port.RenderProgress
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class RenderRulesTest {
    /**
     * Width and height differ, so the scale and pad values show which is which.
     */
    private val settings = FfmpegRenderSettings(renderWidth = 64, renderHeight = 48, renderFps = 10)

    @Test
    fun `ffmpeg progress lines become percentages of the expected duration, clamped at 100`() {
        val seen = mutableListOf<RenderProgress>()
        val parser = FfmpegProgressParser(expectedDurationSeconds = 120.0) { seen += it }
        // 30 s of 120 is 25%. 60 000 000 µs is 60 s, which is 50%. out_time_ms is read as
        // microseconds too, so 240 s would be 200% and is clamped to 100. progress=end and fps are
        // accepted but emit nothing.
        listOf("out_time=00:00:30.000000", "out_time_us=60000000", "out_time_ms=240000000", "progress=end", "fps=30")
            .forEach { assertTrue(parser.consume(it), it) }
        // Lines that are not progress keys return false.
        listOf("Error opening input", "=5", "unknown_key=1").forEach { assertFalse(parser.consume(it), it) }
        assertEquals(listOf(25.0, 50.0, 100.0), seen.map { it.progressPercent })
        assertEquals("Rendering 25.0%", seen.first().stage)
        // With an expected duration of 0, no percentage can be computed, so the stage is plain
        // "Rendering" with a null percent.
        FfmpegProgressParser(expectedDurationSeconds = 0.0) { seen += it }.consume("out_time=00:00:01.000000")
        assertEquals(RenderProgress(progressPercent = null, stage = "Rendering"), seen.last())
    }

    @Test
    fun `segment command fits each image before the concat and adds x264 options among the video options`() {
        val segments = listOf(
            SegmentAsset(audioPath = Path.of("/a0"), imagePath = Path.of("/i0"), durationSeconds = 2),
            SegmentAsset(audioPath = Path.of("/a1"), imagePath = Path.of("/i1"), durationSeconds = 3),
        )
        val command = FfmpegCommandBuilder(settings).buildSegmentCommand(segments, Path.of("/out.mp4"))
        // Images are inputs 0 and 1, and audio files are inputs 2 and 3.
        assertEquals(listOf("/i0", "/i1", "/a0", "/a1"), command.indices.filter { command[it] == "-i" }.map { command[it + 1] })
        val graph = command[command.indexOf("-filter_complex") + 1]
        // Each image is scaled to fit inside 64x48, padded to centre it, and given sample aspect
        // ratio 1 before the concat.
        assertTrue(graph.startsWith("[0:v]scale=64:48:force_original_aspect_ratio=decrease,pad=64:48:(ow-iw)/2:(oh-ih)/2,setsar=1[s0];"))
        assertTrue(graph.contains("[s0][s1]concat=n=2:v=1:a=0[v];[2:a][3:a]concat=n=2:v=0:a=1[a];[v]fps=10,format=yuv420p[vout]"))
        // With default settings, -crf 20 -preset medium sit just before the audio codec option.
        assertEquals(listOf("-crf", "20", "-preset", "medium", "-c:a"), command.subList(command.indexOf("-crf"), command.indexOf("-c:a") + 1))
        val other = FfmpegCommandBuilder(settings.copy(videoCodec = "libopenh264")).buildSegmentCommand(segments, Path.of("/o.mp4"))
        assertFalse("-crf" in other || "-preset" in other)
    }

    @Test
    fun `absolute timeline loops only loop videos shorter than their slot and mixes delayed audio unscaled`() {
        fun visual(type: WorkerVisualMediaType, start: Double, duration: Double, source: Double?) = AbsoluteVisualAsset(
            mediaPath = Path.of("/v"), mediaType = type, startTimeSeconds = start, durationSeconds = duration,
            sourceStartSeconds = 0.0, sourceDurationSeconds = source,
        )
        // Audio starting at 1.25 s has to become a 1250 ms delay.
        val audio = listOf(AbsoluteAudioAsset(audioPath = Path.of("/a"), startTimeSeconds = 1.25, durationSeconds = 2.0, sourceStartSeconds = 0.0))
        val visuals = listOf(
            visual(WorkerVisualMediaType.IMAGE, 0.0, 1.0, 0.2),
            visual(WorkerVisualMediaType.LOOP_VIDEO, 1.0, 2.0, 0.5),
            visual(WorkerVisualMediaType.LOOP_VIDEO, 3.0, 1.0, 2.0),
        )
        val graph = FfmpegAbsoluteTimelineFilterGraphBuilder(settings).build(4.0, audio, visuals)
        // The 0.5 s source at 10 fps is 5 frames, looped endlessly, trimmed to the 2 s slot and
        // shifted to start at 1 s.
        assertTrue(graph.contains("[1:v]loop=loop=-1:size=5:start=0,trim=duration=2.000,setpts=PTS-STARTPTS+1.000/TB,"))
        // The image and the loop video whose 2 s source already covers its 1 s slot are not
        // looped.
        assertFalse(graph.contains("[0:v]loop") || graph.contains("[2:v]loop"))
        // The last overlay is shown only from 3 to 4 s and produces the final composed stream.
        assertTrue(graph.contains("[vtmp1][v2]overlay=enable='between(t,3.000,4.000)'[vcomposed]"))
        // The audio file is input 3, after the three visuals. Its delay is applied to both
        // channels.
        assertTrue(graph.contains("[3:a]asetpts=PTS-STARTPTS,aresample=48000,adelay=1250|1250[a0]"))
        // normalize=0 keeps clip levels unscaled, and atrim cuts the mix to the 4 s timeline.
        assertTrue(graph.contains("[abase][a0]amix=inputs=2:duration=longest:dropout_transition=0:normalize=0,atrim=0:4.000[aout]"))
        // A timeline duration of 0 is refused when the command is built.
        assertThrows<IllegalStateException> {
            FfmpegCommandBuilder(settings).buildAbsoluteTimelineCommand(0.0, audio, visuals, Path.of("/o.mp4"))
        }
    }
}
