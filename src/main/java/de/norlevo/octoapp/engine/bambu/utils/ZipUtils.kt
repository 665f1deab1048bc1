/*
 * Reads entries from zip archives on the IO dispatcher and converts byte arrays to and from
 * deflate data. findInZip turns a regex into an exact entry name, the form extractZipFile expects.
 * compress and decompress both use raw mode, with no zlib header or checksum, so they pair with
 * each other.
 */
package de.norlevo.octoapp.engine.bambu.utils

import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.util.zip.DataFormatException
import java.util.zip.Deflater
import java.util.zip.Inflater
import java.util.zip.ZipFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.sequences.asSequence

object ZipUtils {

    suspend fun extractZipFile(zipPath: String, pathInZip: String, outPath: String) {
        withContext(Dispatchers.IO) {
            // A missing entry throws IllegalStateException; an existing file at outPath is
            // overwritten.
            ZipFile(zipPath).use { zipFile ->
                val entry = zipFile.getEntry(pathInZip) ?: error("File not found in zip: $pathInZip")
                zipFile.getInputStream(entry).use { input ->
                    FileOutputStream(outPath).use { output ->
                        input.copyTo(output)
                    }
                }
            }
        }
    }

    suspend fun findInZip(zipPath: String, pathRegex: Regex) = withContext(Dispatchers.IO) {
        ZipFile(zipPath).use { zipFile ->
            zipFile.entries().asSequence().firstOrNull {
                // The whole entry name must match, and the first hit in entry order wins.
                pathRegex.matches(it.name)
            }?.name ?: throw FileNotFoundException("File not found in zip: $pathRegex")
        }
    }

    fun compress(bytes: ByteArray): ByteArray {
        // The true flag selects raw deflate, matching Inflater(true) below.
        val deflater = Deflater(Deflater.DEFAULT_COMPRESSION, true)
        try {
            deflater.setInput(bytes)
            deflater.finish()
            val outputStream = ByteArrayOutputStream()
            val buffer = ByteArray(1024)
            // Because finish() came first, deflate keeps writing until the stream end, at most
            // 1024 bytes per round.
            while (!deflater.finished()) {
                val count: Int = deflater.deflate(buffer)
                outputStream.write(buffer, 0, count)
            }
            return outputStream.toByteArray()
        } finally {
            // Frees native zlib memory even when deflating throws.
            deflater.end()
        }
    }

    fun decompress(bytes: ByteArray): ByteArray {
        val inflater = Inflater(true)
        try {
            inflater.setInput(bytes)
            val outputStream = ByteArrayOutputStream()
            val buffer = ByteArray(1024)
            while (!inflater.finished()) {
                val count: Int = inflater.inflate(buffer)
                // Zero output while more input or a dictionary is needed means truncated data, and
                // without this throw the loop would never end. An empty array fails here on the
                // first round.
                if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw DataFormatException("Incomplete deflate data")
                }
                outputStream.write(buffer, 0, count)
            }
            return outputStream.toByteArray()
        } finally {
            inflater.end()
        }
    }
}
