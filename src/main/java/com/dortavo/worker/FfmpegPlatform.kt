/*
 * Identifies the host platform from the JVM's os.name and os.arch properties, giving an id of the
 * form os-arch (for example "linux-x86_64") and the executable name; every detected platform has a
 * null defaultUrl.
 */
package com.dortavo.worker

import java.util.Locale

data class FfmpegPlatform(val id: String, val binaryName: String, val defaultUrl: String?) {
    companion object {
        fun detect(): FfmpegPlatform {
            val os = System.getProperty("os.name").lowercase(Locale.US)
            val arch = normalizeArch(System.getProperty("os.arch"))
            // Checks run in order and the first match wins; only Windows gets the .exe name, and
            // unmatched systems fall back to an "unknown-" id.
            if (os.contains("win")) {
                return FfmpegPlatform(id = "windows-$arch", binaryName = "ffmpeg.exe", defaultUrl = null)
            }
            if (os.contains("mac")) {
                return FfmpegPlatform(id = "macos-$arch", binaryName = "ffmpeg", defaultUrl = null)
            }
            if (os.contains("nux") || os.contains("linux")) {
                return FfmpegPlatform(id = "linux-$arch", binaryName = "ffmpeg", defaultUrl = null)
            }
            return FfmpegPlatform(id = "unknown-$arch", binaryName = "ffmpeg", defaultUrl = null)
        }

        private fun normalizeArch(raw: String?): String {
            val arch: String = (raw ?: "").lowercase(Locale.US)
            // Both spellings map to x86_64, so "amd64" gives an id like "windows-x86_64"; null or
            // blank input gives "unknown", and other values such as "aarch64" pass through
            // lowercased.
            if (arch == "amd64" || arch == "x86_64") return "x86_64"
            return if (arch.isBlank()) "unknown" else arch
        }
    }
}
