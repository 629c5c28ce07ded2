/*
 * Loads a .env file, from the given directory when one is passed, and merges in the process
 * environment. A missing file is ignored, and process variables overwrite file entries with the
 * same name.
 */
package com.dortavo.worker

import io.github.cdimascio.dotenv.Dotenv

object EnvLoader {
    fun load(directory: String? = null): Map<String, String> {
        val config = Dotenv.configure().ignoreIfMissing()
        if (directory != null) {
            config.directory(directory)
        }
        val dotenv = config.load()
        val merged = dotenv.entries().associate { it.key to it.value }.toMutableMap()
        System.getenv().forEach { (key, value) -> merged[key] = value }
        return merged
    }
}
