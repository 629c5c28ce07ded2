/*
 * Reads and writes KEY=value text files, using LinkedHashMap so entries stay in file order and a
 * map that is read and then written back keeps that order.
 */
package com.dortavo.worker

import java.nio.file.Files
import java.nio.file.Path

fun readEnvFile(path: Path): LinkedHashMap<String, String> {
    val entries = LinkedHashMap<String, String>()
    if (!Files.exists(path)) {
        return entries
    }
    Files.readAllLines(path).forEach { line ->
        val trimmed = line.trim()
        if (trimmed.isEmpty() || trimmed.startsWith("#")) {
            return@forEach
        }
        val idx = trimmed.indexOf('=')
        // Skips lines with no '=' and lines that start with '='.
        if (idx <= 0) {
            return@forEach
        }
        val key = trimmed.substring(0, idx).trim()
        // Only the key is trimmed again, so "A = b" gives key "A" and value " b"; a repeated key
        // keeps its last value.
        val value = trimmed.substring(idx + 1)
        if (key.isNotEmpty()) {
            entries[key] = value
        }
    }
    return entries
}

fun writeEnvFile(path: Path, entries: Map<String, String>) {
    Files.createDirectories(path.parent)
    val builder = StringBuilder()
    entries.forEach { (key, value) ->
        builder.append(key).append('=').append(value).append(System.lineSeparator())
    }
    // writeString replaces any existing contents, and values are written as they are, without
    // quoting.
    Files.writeString(path, builder.toString())
}
