/*
 * Finds or installs an ffmpeg binary for the current platform and checks that it runs. resolve
 * either takes an explicit path from the environment or uses a per-platform directory under the
 * workspace. It reuses an install whose ffmpeg.meta matches the requested URL and hash, and
 * otherwise clears the directory and has the fetcher download again. Each path it returns first
 * goes through the OpenH264 bootstrapper and then the optional runtime check, which looks for DLLs
 * on Windows platforms and then runs ffmpeg -version. The top-level helpers handle permissions,
 * deletion, copying, hashing, metadata files and archive entry paths.
 */
package com.dortavo.worker

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermission
import java.security.MessageDigest
import java.util.Comparator
import java.util.concurrent.TimeUnit
import org.slf4j.LoggerFactory

class FfmpegBootstrapper(
    private val platform: FfmpegPlatform = FfmpegPlatform.detect(),
    private val fetcher: FfmpegFetcher = HttpFfmpegFetcher(),
    private val openH264Bootstrapper: OpenH264Bootstrapper = OpenH264Bootstrapper()
) {
    private val log = LoggerFactory.getLogger("FfmpegBootstrapper")

    fun resolve(env: Map<String, String>, workspaceDir: Path): Path {
        val explicit = env["DORTAVO_WORKER_FFMPEG_PATH"]?.trim()
        // A non-blank value other than "auto", in any case, is used as the binary path as given,
        // with no download or metadata check.
        if (!explicit.isNullOrBlank() && !explicit.equals("auto", ignoreCase = true)) {
            val resolved = Path.of(explicit)
            openH264Bootstrapper.ensure(env, resolved, log)
            return verifyIfEnabled(resolved, env)
        }

        // Installs go to ffmpeg/<platform id>/ under the workspace, so each platform keeps its own
        // binary and metadata.
        val installDir = workspaceDir.resolve("ffmpeg").resolve(platform.id)
        val binaryPath = installDir.resolve(platform.binaryName)
        // The URL comes from DORTAVO_WORKER_FFMPEG_DOWNLOAD_URL, then from one built from a
        // version variable, then from the platform default. If none is found, resolve throws
        // before it touches the disk.
        val url = env["DORTAVO_WORKER_FFMPEG_DOWNLOAD_URL"]?.trim()?.ifBlank { null }
            ?: resolveUrlFromVersion(env)
            ?: platform.defaultUrl
        if (url == null) {
            throw IllegalStateException("No ffmpeg download URL for platform ${platform.id}. Set DORTAVO_WORKER_FFMPEG_DOWNLOAD_URL.")
        }

        val expectedSha256 = env["DORTAVO_WORKER_FFMPEG_SHA256"]?.trim()?.ifBlank { null }
        // A missing or non-numeric retry count becomes 0.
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
            // With no metadata but a required hash, the existing binary cannot be matched, so the
            // directory is cleared and fetched again. Matching metadata reuses the binary. No
            // metadata and no required hash reuses the binary as found. Metadata that differs in
            // URL or hash clears the directory and fetches again.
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

        // The expected hash passed here may be null, and the path the fetcher returns is used from
        // here on instead of binaryPath.
        val installed = fetcher.fetch(url, installDir, platform.binaryName, expectedSha256, retries)
        openH264Bootstrapper.ensure(env, installed, log)
        return verifyIfEnabled(installed, env)
    }

    /**
     * Verification stays on unless DORTAVO_WORKER_FFMPEG_VERIFY is exactly "false".
     * toBooleanStrictOrNull accepts only lowercase "true" and "false", so "False" or "no" leave it
     * on.
     */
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
        // DLLs are checked before the binary is run, so the error lists every absent name at once.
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

    /**
     * The version comes from DORTAVO_WORKER_FFMPEG_VERSION, else DORTAVO_WORKER_VERSION. If both
     * are blank or unset, it returns null and resolve falls back to the platform default.
     */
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
        // Trailing slashes on the base are dropped, so base "B/" with a Linux platform id P and
        // version V gives "B/P-V.tar.xz". Windows, macOS and any other ids get ".zip".
        return "$normalized/${platform.id}-$version$ext"
    }
}

/**
 * On filesystems without POSIX permissions, the fallback grants execute to everyone.
 */
fun ensureExecutable(path: Path) {
    try {
        // This set matches mode 755: read, write and execute for the owner, read and execute for
        // group and others.
        val perms: MutableSet<PosixFilePermission> = LinkedHashSet()
        perms.add(PosixFilePermission.OWNER_READ)
        perms.add(PosixFilePermission.OWNER_WRITE)
        perms.add(PosixFilePermission.OWNER_EXECUTE)
        perms.add(PosixFilePermission.GROUP_READ)
        perms.add(PosixFilePermission.GROUP_EXECUTE)
        perms.add(PosixFilePermission.OTHERS_READ)
        perms.add(PosixFilePermission.OTHERS_EXECUTE)
        Files.setPosixFilePermissions(path, perms)
    } catch (_: Exception) {
        path.toFile().setExecutable(true, false)
    }
}

/**
 * Reverse order visits children before their parent directory, so each directory is already empty
 * when it is deleted.
 */
fun deleteRecursively(path: Path) {
    if (!Files.exists(path)) return
    Files.walk(path).use { stream ->
        stream.sorted(Comparator.reverseOrder()).forEach { p ->
            Files.deleteIfExists(
                p
            )
        }
    }
}

/**
 * Copies only the regular files beside the binary, not subdirectories. binaryName must be among
 * them.
 */
fun copyBundledFiles(binary: Path, installDir: Path, binaryName: String): Path {
    val sourceDir = binary.parent
        ?: throw IllegalStateException("ffmpeg binary directory missing.")
    Files.list(sourceDir).use { stream ->
        stream
            .filter { p: Path -> Files.isRegularFile(p) }
            .forEach { file: Path ->
                val target = installDir.resolve(file.fileName)
                // REPLACE_EXISTING lets a repeated copy into the same directory overwrite earlier
                // files.
                Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING)
            }
    }
    val target = installDir.resolve(binaryName)
    ensureExecutable(target)
    return target
}

fun sha256Hex(path: Path): String {
    val digest: MessageDigest = MessageDigest.getInstance("SHA-256")
    Files.newInputStream(path).use { input ->
        val buffer = ByteArray(8192)
        var read: Int
        // also stores the count in read before the test, and read returns -1 at the end of the
        // stream, which ends the loop.
        while ((input.read(buffer).also { read = it }) > 0) {
            digest.update(buffer, 0, read)
        }
    }
    // Gives 64 lowercase hex characters.
    return digest.digest().joinToString("") { "%02x".format(it) }
}

/**
 * Returns null when the file is missing, and an empty map when it has no usable lines. The split
 * is at the first '=', so "a=b=c" gives key "a" and value "b=c". Lines with no key are skipped,
 * and a repeated key keeps its last value.
 */
fun readMetadata(path: Path): Map<String, String>? {
    if (!Files.exists(path)) return null
    val values: MutableMap<String, String> = LinkedHashMap()
    for (line in Files.readAllLines(path)) {
        val idx = line.indexOf('=')
        if (idx <= 0) continue
        val key = line.substring(0, idx).trim()
        // Unlike readEnvFile, values here are trimmed on both sides.
        val value = line.substring(idx + 1).trim()
        values[key] = value
    }
    return values
}

/**
 * A key containing '=' or a line break will not read back unchanged through readMetadata.
 */
fun writeMetadata(path: Path, values: Map<String, String>) {
    val lines = values.map { "${it.key}=${it.value}" }
    // Files.write with no options creates or truncates the file and ends each entry with the
    // platform line separator.
    Files.write(path, lines)
}

/**
 * Normalizing removes ".." before the component-wise startsWith check, so "../x" resolves outside
 * the root and is rejected. An absolute entry name replaces the root on resolve and fails the
 * check too.
 */
fun resolveSafeExtractionTarget(extractDir: Path, entryName: String): Path {
    val normalizedRoot = extractDir.toAbsolutePath().normalize()
    val normalizedTarget: Path = normalizedRoot.resolve(entryName).normalize()
    if (!normalizedTarget.startsWith(normalizedRoot)) {
        throw IllegalStateException("Archive entry escapes extraction directory: $entryName")
    }
    return normalizedTarget
}

/**
 * These file names are looked for beside the binary on platforms whose id starts with "windows",
 * and each must match exactly.
 */
private val requiredWindowsDlls = listOf(
    "avcodec-62.dll",
    "avformat-62.dll",
    "avutil-60.dll",
    "avdevice-62.dll",
    "avfilter-11.dll",
    "swscale-9.dll",
    "swresample-6.dll",
    "libgcc_s_seh-1.dll",
    "libstdc++-6.dll",
    "libwinpthread-1.dll",
    "zlib1.dll",
    "liblzma-5.dll",
    "libiconv-2.dll",
    "libbz2-1.dll",
)

/**
 * Launches the binary with -version and merges stderr into stdout, so a failure message ends up in
 * output; success means exit code 0.
 */
internal fun runFfmpegVersion(binaryPath: Path): FfmpegVersionResult {
    val process = ProcessBuilder(binaryPath.toString(), "-version")
        .redirectErrorStream(true)
        .start()
    // Output is read to its end before waiting, so the timeout only starts once the process closes
    // its output stream.
    val output = process.inputStream.bufferedReader(Charsets.UTF_8).readText().trim()
    val finished = process.waitFor(20, TimeUnit.SECONDS)
    if (!finished) {
        // A process still running after 20 seconds is killed, and -1 marks the timeout in place of
        // a real exit code.
        process.destroyForcibly()
        return FfmpegVersionResult(
            success = false,
            exitCode = -1,
            output = "ffmpeg -version timed out",
        )
    }
    val exitCode = process.exitValue()
    return FfmpegVersionResult(
        success = exitCode == 0,
        exitCode = exitCode,
        output = output,
    )
}
