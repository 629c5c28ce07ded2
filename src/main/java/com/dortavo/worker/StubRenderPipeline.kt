/*
 * Creates a per-job folder inside the workspace, downloads each distinct asset the payload names,
 * writes a placeholder output file if none exists, and reports progress at 0 and 100. Assets come
 * from the absolute timeline when present; otherwise each segment gets its own audio and the image
 * of its group.
 */
package com.dortavo.worker

import com.dortavo.worker.port.AssetDownloader
import com.dortavo.worker.port.RenderAsset
import com.dortavo.worker.port.RenderPayload
import com.dortavo.worker.port.RenderPipeline
import com.dortavo.worker.port.RenderProgress
import java.nio.file.Files
import java.nio.file.Path

class StubRenderPipeline(
    private val workspaceDir: Path,
    private val downloader: AssetDownloader,
    private val outputFileName: String = "output.mp4",
) : RenderPipeline {
    override fun execute(payload: RenderPayload, onProgress: (RenderProgress) -> Unit) {
        Files.createDirectories(workspaceDir)
        val jobDir = workspaceDir.resolve(payload.jobId)
        val baseDir = workspaceDir.toAbsolutePath().normalize()
        // Normalizing the absolute path resolves a jobId such as "../x", so a job folder that
        // lands outside the workspace throws IllegalArgumentException before anything is created.
        require(jobDir.toAbsolutePath().normalize().startsWith(baseDir)) {
            "Job directory for ${payload.jobId} is outside the workspace"
        }
        Files.createDirectories(jobDir)

        onProgress(RenderProgress(0.0, "Preparing assets"))

        val assets = payload.absoluteTimeline?.let { timeline ->
            timeline.audioClips.mapIndexed { index, clip ->
                RenderAsset(url = clip.audioUrl, fileName = "absolute-audio-$index.mp3")
            } + timeline.visualClips.mapIndexed { index, clip ->
                RenderAsset(url = clip.mediaUrl, fileName = "absolute-visual-$index")
            }
        } ?: (payload.segments.mapIndexed { index, segment ->
            RenderAsset(url = segment.audioUrl, fileName = "audio-$index.mp3")
        } + payload.segments.mapIndexed { index, _ ->
            val group = payload.imageGroups.firstOrNull {
                // The first group whose inclusive range holds the index wins; for example, start 0
                // and end 2 cover segments 0, 1 and 2.
                index in it.segmentIndexStart..it.segmentIndexEnd
            } ?: error("Image group missing for segment $index")
            RenderAsset(url = group.imageUrl, fileName = "image-$index.png")
        })

        // Assets that share a URL download once, under the first asset's file name.
        assets.distinctBy { it.url }.forEach { asset ->
            downloader.download(asset, jobDir)
        }

        val outputPath = jobDir.resolve(outputFileName)
        // An existing output file is left untouched.
        if (!Files.exists(outputPath)) {
            Files.writeString(outputPath, "stub output for ${payload.jobId}")
        }

        onProgress(RenderProgress(100.0, "Render complete"))
    }
}
