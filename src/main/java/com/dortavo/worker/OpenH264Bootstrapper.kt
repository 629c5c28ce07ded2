/*
 * Makes sure an OpenH264 shared library sits next to the ffmpeg binary, downloading it only when
 * none is found. ensure first checks the opt-out flag and looks for an existing library by glob,
 * then resolves the file name and URL from the environment. downloadAndInstall fetches the file
 * into a temp file in the target directory, then either unpacks it from bz2 or moves it into
 * place. On any failure during that step, the target file is deleted and the error is rethrown to
 * the caller.
 */
package com.dortavo.worker

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream
import org.slf4j.Logger
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.time.Duration
import java.util.UUID

class OpenH264Bootstrapper(
    private val platform: OpenH264Platform = OpenH264Platform.detect()
) {
    fun ensure(env: Map<String, String>, ffmpegPath: Path, log: Logger) {
        // toBooleanStrictOrNull accepts only exact "true" or "false", so a missing value, or one
        // like "TRUE" or "yes", leaves the download enabled.
        val enabled = env["DORTAVO_WORKER_OPENH264_ENABLED"]?.toBooleanStrictOrNull() ?: true
        if (!enabled) {
            log.info("OpenH264 download disabled by configuration.")
            return
        }
        val installDir = ffmpegPath.parent ?: throw IllegalStateException("ffmpeg binary directory missing.")
        // Any file matching the platform's globs counts as installed, not just libName, so a
        // library of another version also skips the download.
        if (hasOpenH264(installDir)) return

        // A blank override falls back to the platform default; the unknown platform's default is
        // empty, so it stops at the check below.
        val libName = env["DORTAVO_WORKER_OPENH264_LIB_NAME"]?.trim()?.takeIf { it.isNotBlank() }
            ?: platform.libName
        if (libName.isBlank()) {
            log.warn("OpenH264 library name is not configured for platform {}", platform.id)
            return
        }

        val url = resolveUrl(env)
        if (url.isNullOrBlank()) {
            log.warn("OpenH264 download URL is not configured.")
            return
        }

        val targetPath = installDir.resolve(libName)
        downloadAndInstall(url, targetPath, env, log)
    }

    // An explicit URL wins; otherwise the URL is built from the version and the platform's file name pattern.
    internal fun resolveUrl(env: Map<String, String>): String? {
        val directUrl = env["DORTAVO_WORKER_OPENH264_URL"]?.trim()
        if (!directUrl.isNullOrBlank()) return directUrl

        val version = env["DORTAVO_WORKER_OPENH264_VERSION"]?.trim()
        if (!version.isNullOrBlank()) {
            val base = env["DORTAVO_WORKER_OPENH264_BASE_URL"]?.trim()?.takeIf { it.isNotBlank() }
                ?: "https://ciscobinary.openh264.org"
            // Unknown platforms have no pattern, so a version alone yields no URL there.
            val fileNamePattern = platform.fileNamePattern ?: return null
            // Only one trailing slash is dropped: base "x/" with version 2.4.1 on Linux gives
            // "x/libopenh264-2.4.1-linux64.7.so.bz2".
            val normalizedBase = if (base.endsWith("/")) base.dropLast(1) else base
            val fileName = fileNamePattern.format(version)
            return "$normalizedBase/$fileName"
        }
        return null
    }

    private fun hasOpenH264(installDir: Path): Boolean {
        if (!Files.isDirectory(installDir)) return false
        // Patterns are chosen by id prefix; the unknown id gets an empty list, so any() returns
        // false and a download is attempted.
        val patterns = when {
            platform.id.startsWith("windows") -> listOf("libopenh264-*.dll", "openh264-*.dll")
            platform.id.startsWith("mac") -> listOf("libopenh264*.dylib", "openh264*.dylib")
            platform.id.startsWith("linux") -> listOf("libopenh264*.so*", "openh264*.so*")
            else -> emptyList()
        }
        // Each directory stream is closed by use, and any() stops at the first pattern with a
        // match.
        return patterns.any { pattern ->
            Files.newDirectoryStream(installDir, pattern).use { it.iterator().hasNext() }
        }
    }

    private fun downloadAndInstall(url: String, targetPath: Path, env: Map<String, String>, log: Logger) {
        // The same value bounds both connecting and the whole request; a non-numeric value falls
        // back to 60 seconds.
        val timeoutSeconds = env["DORTAVO_WORKER_HTTP_TIMEOUT_SECONDS"]?.toLongOrNull() ?: 60L
        val client = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(timeoutSeconds))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build()
        val request = HttpRequest.newBuilder()
            .uri(URI.create(url))
            .timeout(Duration.ofSeconds(timeoutSeconds))
            .GET()
            .build()

        val response = client.send(request, HttpResponse.BodyHandlers.ofInputStream())
        // The unread body is closed before throwing so the stream is not left open.
        if (response.statusCode() !in 200..299) {
            response.body().close()
            throw IllegalStateException("OpenH264 download failed: status=${response.statusCode()} url=$url")
        }

        Files.createDirectories(targetPath.parent)
        // The random name keeps concurrent or leftover downloads from clashing, and placing it in
        // the target directory keeps the move within that directory.
        val tempPath = targetPath.parent.resolve("openh264-download-${UUID.randomUUID()}")
        try {
            response.body().use { input ->
                Files.copy(input, tempPath, StandardCopyOption.REPLACE_EXISTING)
            }

            // Whether to unpack is decided by the URL suffix, not the content, so an explicit URL
            // without ".bz2" is installed as downloaded.
            if (url.endsWith(".bz2")) {
                Files.newInputStream(tempPath).use { raw ->
                    BZip2CompressorInputStream(raw).use { bz2 ->
                        Files.copy(bz2, targetPath, StandardCopyOption.REPLACE_EXISTING)
                    }
                }
            } else {
                Files.move(tempPath, targetPath, StandardCopyOption.REPLACE_EXISTING)
            }
        } catch (err: Exception) {
            // A partly unpacked library would count as installed on every later start.
            Files.deleteIfExists(targetPath)
            throw err
        } finally {
            // Runs on success too: after unpacking it removes the compressed file, and after a
            // move there is nothing left to delete.
            Files.deleteIfExists(tempPath)
        }

        log.info("OpenH264 installed: {}", targetPath)
    }
}
