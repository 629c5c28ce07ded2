package com.dortavo.worker

import java.nio.file.Files
import java.nio.file.Path
import org.slf4j.LoggerFactory

class FfmpegBootstrapper(
    private val platform: FfmpegPlatform = FfmpegPlatform.detect(),
    private val fetcher: FfmpegFetcher = HttpFfmpegFetcher(),
    private val openH264Bootstrapper: OpenH264Bootstrapper = OpenH264Bootstrapper()
) {
    private val log = LoggerFactory.getLogger("FfmpegBootstrapper")

    fun resolve(env: Map<String, String>, workspaceDir: Path): Path {
        val explicit = env["DORTAVO_WORKER_FFMPEG_PATH"]?.trim()
        if (!explicit.isNullOrBlank() && !explicit.equals("auto", ignoreCase = true)) {
            val resolved = Path.of(explicit)
            openH264Bootstrapper.ensure(env, resolved, log)
            return verifyIfEnabled(resolved, env)
        }

        val installDir = workspaceDir.resolve("ffmpeg").resolve(platform.id)
        val binaryPath = installDir.resolve(platform.binaryName)
        val url = env["DORTAVO_WORKER_FFMPEG_DOWNLOAD_URL"]?.trim()?.ifBlank { null }
            ?: resolveUrlFromVersion(env)
            ?: platform.defaultUrl
        if (url == null) {
            throw IllegalStateException("No ffmpeg download URL for platform ${platform.id}. Set DORTAVO_WORKER_FFMPEG_DOWNLOAD_URL.")
        }

        val expectedSha256 = env["DORTAVO_WORKER_FFMPEG_SHA256"]?.trim()?.ifBlank { null }
        val retries = env["DORTAVO_WORKER_DOWNLOAD_RETRIES"]?.toIntOrNull() ?: 0
        if (Files.exists(binaryPath)) {
            // An existing install is reused only if its recorded metadata fits the requested download.
            val meta = readMetadata(installDir.resolve("ffmpeg.meta"))
            val urlMatches = meta?.get("url")?.equals(url, ignoreCase = true) == true
            val shaMatches = if (expectedSha256 != null) {
                meta?.get("sha256")?.equals(expectedSha256, ignoreCase = true) == true
            } else {
                true
            }
            if (meta == null && expectedSha256 != null) {
                deleteRecursively(installDir)
                Files.createDirectories(installDir)
            } else if (meta != null && urlMatches && shaMatches) {
                openH264Bootstrapper.ensure(env, binaryPath, log)
                return verifyIfEnabled(binaryPath, env)
            } else if (meta == null) {
                openH264Bootstrapper.ensure(env, binaryPath, log)
                return verifyIfEnabled(binaryPath, env)
            } else {
                deleteRecursively(installDir)
                Files.createDirectories(installDir)
            }
        } else {
            Files.createDirectories(installDir)
        }

        val installed = fetcher.fetch(url, installDir, platform.binaryName, expectedSha256, retries)
        openH264Bootstrapper.ensure(env, installed, log)
        return verifyIfEnabled(installed, env)
    }

    private fun verifyIfEnabled(binaryPath: Path, env: Map<String, String>): Path {
        val verify = env["DORTAVO_WORKER_FFMPEG_VERIFY"]?.toBooleanStrictOrNull() ?: true
        if (verify) {
            verifyRuntime(binaryPath)
        }
        return binaryPath
    }

    private fun verifyRuntime(binaryPath: Path) {
        val sourceDir = binaryPath.parent
            ?: throw IllegalStateException("ffmpeg binary directory missing.")
        if (!Files.exists(binaryPath)) {
            throw IllegalStateException("ffmpeg binary not found: $binaryPath")
        }
        if (platform.id.startsWith("windows")) {
            val missing = requiredWindowsDlls.filter { !Files.exists(sourceDir.resolve(it)) }
            if (missing.isNotEmpty()) {
                throw IllegalStateException("ffmpeg runtime missing DLLs: ${missing.joinToString(", ")}")
            }
        }
        val result = runFfmpegVersion(binaryPath)
        if (!result.success) {
            throw IllegalStateException("ffmpeg -version failed: exit=${result.exitCode} output=${result.output}")
        }
    }

    private fun resolveUrlFromVersion(env: Map<String, String>): String? {
        val version = env["DORTAVO_WORKER_FFMPEG_VERSION"]?.trim()?.ifBlank { null }
            ?: env["DORTAVO_WORKER_VERSION"]?.trim()?.ifBlank { null }
            ?: return null
        val base = env["DORTAVO_WORKER_FFMPEG_BASE_URL"]?.trim()?.ifBlank { null }
            ?: "https://downloads.example/ffmpeg"
        val normalized = base.trimEnd('/')
        val ext = when {
            platform.id.startsWith("windows") -> ".zip"
            platform.id.startsWith("macos") -> ".zip"
            platform.id.startsWith("linux") -> ".tar.xz"
            else -> ".zip"
        }
        return "$normalized/${platform.id}-$version$ext"
    }
}
