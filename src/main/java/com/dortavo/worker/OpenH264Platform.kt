/*
 * Maps the JVM's os.name to a fixed OpenH264 target: the library file name to install next to
 * ffmpeg and a format pattern for the download file name, into which the version is inserted.
 * Matching uses lowercase substring checks in order: Windows, then mac, then Linux. Anything else
 * gets an unknown platform with an empty name and no pattern, which leaves the bootstrapper with
 * nothing to download.
 */
package com.dortavo.worker

import java.util.Locale

data class OpenH264Platform(
    val id: String,
    val libName: String,
    val fileNamePattern: String?
) {
    companion object {
        /**
         * Taking the name as a parameter lets callers pass a fixed value instead of the system
         * property.
         */
        fun detect(osName: String = System.getProperty("os.name")): OpenH264Platform {
            val os = osName.lowercase(Locale.ROOT)
            return when {
                os.contains("win") -> OpenH264Platform(
                    id = "windows-x86_64",
                    libName = "libopenh264-7.dll",
                    fileNamePattern = "openh264-%s-win64.dll.bz2"
                )
                os.contains("mac") -> OpenH264Platform(
                    id = "macos-x86_64",
                    libName = "libopenh264.7.dylib",
                    fileNamePattern = "libopenh264-%s-mac-x64.dylib.bz2"
                )
                os.contains("nux") || os.contains("linux") -> OpenH264Platform(
                    id = "linux-x86_64",
                    libName = "libopenh264.so.7",
                    fileNamePattern = "libopenh264-%s-linux64.7.so.bz2"
                )
                else -> OpenH264Platform(
                    id = "unknown",
                    libName = "",
                    fileNamePattern = null
                )
            }
        }
    }
}
