/*
 * Checks the ffmpeg and OpenH264 bootstrappers against files served by a FakeWorkerApi, counting
 * recorded requests to show what is downloaded and when. It also checks the path check used while
 * unpacking archives.
 */
package com.dortavo.worker

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createTempDirectory
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.slf4j.LoggerFactory

class FfmpegSetupTest {
    private val api = FakeWorkerApi()
    private val log = LoggerFactory.getLogger("test")

    @AfterEach
    fun tearDown() = api.stop()

    @Test
    fun `ffmpeg is downloaded from an archive, checked by sha256, verified and reused`() {
        // The archive's top folder is itself named ffmpeg: ffmpeg/bin/ffmpeg.
        val packDir = createTempDirectory("pack")
        // Builds a tar.xz holding the system ffmpeg at ffmpeg/bin/ffmpeg.
        Files.createDirectories(packDir.resolve("ffmpeg/bin"))
        Files.copy(Path.of("/usr/bin/ffmpeg"), packDir.resolve("ffmpeg/bin/ffmpeg"))
        val archive = packDir.resolve("ffmpeg.tar.xz")
        check(ProcessBuilder("tar", "-cJf", archive.toString(), "-C", packDir.toString(), "ffmpeg").start().waitFor() == 0)
        api.files["ffmpeg.tar.xz"] = Files.readAllBytes(archive)
        val workspace = createTempDirectory("workspace")
        // The download URL points at the fake API, and OpenH264 is off so its download adds no
        // requests.
        val env = mapOf(
            "DORTAVO_WORKER_FFMPEG_DOWNLOAD_URL" to "${api.baseUrl}/files/ffmpeg.tar.xz",
            "DORTAVO_WORKER_OPENH264_ENABLED" to "false",
            "DORTAVO_WORKER_DOWNLOAD_RETRIES" to "1",
        )

        val mismatch = assertThrows<IllegalStateException> {
            // A digest that does not match the archive has to make resolve throw.
            FfmpegBootstrapper().resolve(env + ("DORTAVO_WORKER_FFMPEG_SHA256" to "0".repeat(64)), workspace)
        }
        assertTrue(mismatch.message!!.startsWith("ffmpeg sha256 mismatch"))
        // With retries set to 1, the failing resolve makes two requests.
        assertEquals(2, api.calls.size)

        // The digest is given in uppercase, so the comparison has to ignore case.
        val withSha = env + ("DORTAVO_WORKER_FFMPEG_SHA256" to sha256Hex(archive).uppercase())
        val installed = FfmpegBootstrapper().resolve(withSha, workspace)
        // The binary is placed at workspace/ffmpeg/<platform id>/ffmpeg.
        assertEquals(workspace.resolve("ffmpeg").resolve(FfmpegPlatform.detect().id).resolve("ffmpeg"), installed)
        assertTrue(runFfmpegVersion(installed).output.startsWith("ffmpeg version"))
        assertEquals(installed, FfmpegBootstrapper().resolve(withSha, workspace))
        // Two successful resolves add only one request, so the second one reuses the installed
        // binary.
        assertEquals(3, api.calls.size)
    }

    @Test
    fun `OpenH264 is unpacked from bz2 beside ffmpeg once, not kept when cut short, and not fetched when disabled`() {
        // 300 000 bytes of a repeating pattern, enough to fill several compression blocks.
        val library = ByteArray(300_000) { (it * 31).toByte() }
        // 100k blocks, so a download cut in half still unpacks its first block.
        val packed = ByteArrayOutputStream().also { out ->
            BZip2CompressorOutputStream(out, 1).use { it.write(library) }
        }.toByteArray()
        api.files["libopenh264-2.4.1-linux64.7.so.bz2"] = packed
        // The first half of the compressed stream is served as a truncated download.
        api.files["cut.so.bz2"] = packed.copyOf(packed.size / 2)
        val linux = OpenH264Bootstrapper(OpenH264Platform.detect("Linux"))
        val cutDir = createTempDirectory("ffmpeg")
        // The truncated stream has to fail with IOException.
        assertThrows<IOException> {
            linux.ensure(mapOf("DORTAVO_WORKER_OPENH264_URL" to "${api.baseUrl}/files/cut.so.bz2"), cutDir.resolve("ffmpeg"), log)
        }
        // The failed attempt leaves no library at its final name.
        assertFalse(Files.exists(cutDir.resolve("libopenh264.so.7")))

        // Version and base URL stand in for a direct URL. The call count shows that they lead to
        // the served libopenh264-2.4.1-linux64.7.so.bz2.
        val env = mapOf("DORTAVO_WORKER_OPENH264_VERSION" to "2.4.1", "DORTAVO_WORKER_OPENH264_BASE_URL" to "${api.baseUrl}/files")
        val ffmpegDir = createTempDirectory("ffmpeg")
        // The second ensure finds the library already in place and makes no request.
        linux.ensure(env, ffmpegDir.resolve("ffmpeg"), log)
        linux.ensure(env, ffmpegDir.resolve("ffmpeg"), log)
        assertArrayEquals(library, Files.readAllBytes(ffmpegDir.resolve("libopenh264.so.7")))
        // Two requests: the cut download and one full download.
        assertEquals(2, api.calls.size)

        val disabledDir = createTempDirectory("ffmpeg")
        // Disabled, ensure fetches and writes nothing, and the call count stays at two.
        linux.ensure(env + ("DORTAVO_WORKER_OPENH264_ENABLED" to "false"), disabledDir.resolve("ffmpeg"), log)
        assertFalse(Files.exists(disabledDir.resolve("libopenh264.so.7")))
        assertEquals(2, api.calls.size)
    }

    @Test
    fun `archive entries that escape the extraction folder are refused`() {
        val root = createTempDirectory("extract")
        // A name that goes up and comes back inside the root resolves to the normalized target.
        assertEquals(root.resolve("bin/ffmpeg"), resolveSafeExtractionTarget(root, "bin/../bin/ffmpeg"))
        // Names that leave the root through .. or that are absolute are refused.
        listOf("../ffmpeg", "bin/../../ffmpeg", "/etc/ffmpeg").forEach { name ->
            assertThrows<IllegalStateException> { resolveSafeExtractionTarget(root, name) }
        }
    }
}
