/*
 * Downloads an ffmpeg build over HTTP into an install directory and returns the installed binary's
 * path, repeating the whole download-and-install sequence when any step fails. Each download is
 * saved under a random name that keeps the URL's archive suffix, and that suffix alone decides
 * whether installFromArchive moves the file into place or unpacks it as zip, tar.gz or tar.xz.
 * Unpacking goes into a throwaway directory, where the first file named like the binary is
 * located. Metadata is written only after installation succeeds.
 */
package com.dortavo.worker

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale
import java.util.UUID
import java.util.zip.ZipInputStream

import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream

class HttpFfmpegFetcher(
    private val httpClient: HttpClient = HttpClient.newHttpClient(),
    private val timeoutSeconds: Long = 180,
) : FfmpegFetcher {
    override fun fetch(
        url: String,
        installDir: Path,
        binaryName: String,
        expectedSha256: String?,
        retries: Int,
    ): Path {
        Files.createDirectories(installDir)
        // Retries are extra attempts after the first, and negative values are clamped: retries=2
        // gives 3 attempts, retries=-1 gives 1.
        val attempts = retries.coerceAtLeast(0) + 1
        var lastError: Exception? = null
        repeat(attempts) {
            // A new UUID per attempt keeps the attempts' files apart, and the URL suffix is kept
            // because installFromArchive picks the format from this file name.
            val downloadPath = installDir.resolve("ffmpeg-download-${UUID.randomUUID()}${resolveSuffix(url)}")
            try {
                val request = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .timeout(java.time.Duration.ofSeconds(timeoutSeconds))
                    .GET()
                    .build()
                val response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream())
                // The unread body is closed before throwing, and the catch below treats this like
                // any other failure, moving on to the next attempt.
                if (response.statusCode() !in 200..299) {
                    response.body().close()
                    throw IllegalStateException("Failed to download ffmpeg: status=${response.statusCode()} url=$url")
                }
                response.body().use { input ->
                    Files.newOutputStream(downloadPath).use { output ->
                        input.copyTo(output)
                    }
                }
                // The hash comparison ignores case. With no expected hash, the download is
                // installed without a check.
                if (expectedSha256 != null) {
                    val actual = sha256Hex(downloadPath)
                    if (!actual.equals(expectedSha256, ignoreCase = true)) {
                        throw IllegalStateException("ffmpeg sha256 mismatch: expected=$expectedSha256 actual=$actual")
                    }
                }
                val installed = installFromArchive(downloadPath, installDir, binaryName)
                val metadataFile = installDir.resolve("ffmpeg.meta")
                // When no expected hash was given, the sha256 entry is an empty string.
                writeMetadata(
                    path = metadataFile,
                    values = mapOf(
                        "url" to url,
                        "sha256" to (expectedSha256 ?: ""),
                        "downloadedAt" to java.time.Instant.now().toString(),
                    ),
                )
                // repeat is inline, so this return leaves fetch itself and skips any remaining
                // attempts.
                return installed
            } catch (err: Exception) {
                // Extraction errors and a missing binary also land here, so every failure triggers
                // a fresh download. Once all attempts have failed, the error from the last one is
                // thrown below.
                lastError = err
                Files.deleteIfExists(downloadPath)
            }
        }
        throw lastError ?: IllegalStateException("Failed to download ffmpeg.")
    }

    private fun installFromArchive(archivePath: Path, installDir: Path, binaryName: String): Path {
        val target = installDir.resolve(binaryName)
        // A file that is not an archive, such as one with the .bin suffix, is taken to be the
        // binary and moved over any existing target.
        if (!isArchive(archivePath)) {
            Files.move(archivePath, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING)
            ensureExecutable(target)
            return target
        }
        val extractDir = installDir.resolve("extract-${UUID.randomUUID()}")
        Files.createDirectories(extractDir)
        try {
            when {
                archivePath.toString().lowercase(Locale.US).endsWith(".zip") -> extractZip(archivePath, extractDir)
                archivePath.toString().lowercase(Locale.US).endsWith(".tar.gz") ||
                    archivePath.toString().lowercase(Locale.US).endsWith(".tgz") -> extractTarGz(archivePath, extractDir)
                archivePath.toString().lowercase(Locale.US).endsWith(".tar.xz") ||
                    archivePath.toString().lowercase(Locale.US).endsWith(".txz") -> extractTarXz(archivePath, extractDir)
                else -> throw IllegalStateException("Unsupported archive type: $archivePath")
            }
            // The search covers the whole extracted tree, the name match ignores case, and the
            // first match in walk order wins. orElse(null) lets the elvis below turn no match into
            // an error.
            val sourceFile = Files.walk(extractDir).use { stream ->
                stream.filter { Files.isRegularFile(it) && it.fileName.toString().equals(binaryName, ignoreCase = true) }
                    .findFirst()
                    .orElse(null)
            } ?: throw IllegalStateException("ffmpeg binary not found in archive.")
            return copyBundledFiles(sourceFile, installDir, binaryName)
        } finally {
            // The extract directory is removed whether the search succeeded or threw.
            deleteRecursively(extractDir)
        }
    }

    private fun extractZip(archivePath: Path, extractDir: Path) {
        ZipInputStream(Files.newInputStream(archivePath)).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                val entryTarget = resolveSafeExtractionTarget(extractDir, entry.name)
                if (entry.isDirectory) {
                    Files.createDirectories(entryTarget)
                } else {
                    Files.createDirectories(entryTarget.parent)
                    // ZipInputStream yields only the current entry's bytes, so copying to end of
                    // stream writes just this entry.
                    Files.copy(zip, entryTarget, java.nio.file.StandardCopyOption.REPLACE_EXISTING)
                }
                zip.closeEntry()
            }
        }
    }

    private fun extractTarGz(archivePath: Path, extractDir: Path) {
        GzipCompressorInputStream(Files.newInputStream(archivePath)).use { gzip ->
            TarArchiveInputStream(gzip).use { tar ->
                extractTarEntries(tar, extractDir)
            }
        }
    }

    private fun extractTarXz(archivePath: Path, extractDir: Path) {
        XZCompressorInputStream(Files.newInputStream(archivePath)).use { xz ->
            TarArchiveInputStream(xz).use { tar ->
                extractTarEntries(tar, extractDir)
            }
        }
    }

    private fun extractTarEntries(tar: TarArchiveInputStream, extractDir: Path) {
        while (true) {
            // The tar stream likewise yields only the current entry's bytes, and the next
            // nextTarEntry call skips any unread rest.
            val entry = tar.nextTarEntry ?: break
            val entryTarget = resolveSafeExtractionTarget(extractDir, entry.name)
            if (entry.isDirectory) {
                Files.createDirectories(entryTarget)
            } else {
                Files.createDirectories(entryTarget.parent)
                Files.copy(tar, entryTarget, java.nio.file.StandardCopyOption.REPLACE_EXISTING)
            }
        }
    }

    /**
     * Anything unrecognised becomes .bin. For example, a URL ending in /ffmpeg is saved with .bin
     * and installed without unpacking.
     */
    private fun resolveSuffix(url: String): String {
        return when {
            url.lowercase(Locale.US).endsWith(".tar.xz") -> ".tar.xz"
            url.lowercase(Locale.US).endsWith(".txz") -> ".txz"
            url.lowercase(Locale.US).endsWith(".tar.gz") -> ".tar.gz"
            url.lowercase(Locale.US).endsWith(".tgz") -> ".tgz"
            url.lowercase(Locale.US).endsWith(".zip") -> ".zip"
            else -> ".bin"
        }
    }

    /**
     * These are the same five extensions resolveSuffix keeps, so only downloads saved with one of
     * them are unpacked.
     */
    private fun isArchive(path: Path): Boolean {
        val lower = path.toString().lowercase(Locale.US)
        return lower.endsWith(".zip") ||
            lower.endsWith(".tar.xz") ||
            lower.endsWith(".txz") ||
            lower.endsWith(".tar.gz") ||
            lower.endsWith(".tgz")
    }
}
