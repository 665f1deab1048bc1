/*
 * Line-oriented text helpers over TcpSocket that write a string's bytes and read one byte at a
 * time until a newline.
 */
package de.norlevo.octoapp.sharedcommon.tls

import io.ktor.utils.io.core.toByteArray

suspend fun TcpSocket.writeLine(line: String) = write(line.toByteArray())

suspend fun TcpSocket.readLine(): String? {
    val builder = StringBuilder()
    var r = read(1)
    while (r != null) {
        if (r.isNotEmpty()) {
            val char = r.decodeToString()[0]
            builder.append(char)
            if (char == '\n') {
                break
            }
        }

        r = read(1)
    }

    // Null only when the stream ends before any byte arrives.
    return builder.toString().trimEnd('\r', '\n').takeIf { builder.isNotEmpty() }
}
