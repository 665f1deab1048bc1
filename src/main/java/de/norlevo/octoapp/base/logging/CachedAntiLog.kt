package de.norlevo.octoapp.base.logging

import io.github.aakira.napier.LogLevel
import kotlinx.datetime.TimeZone
import okio.Sink
import okio.buffer

/**
 * Keeps the last [MaxLines] log lines in memory, for bug reports.
 */
object CachedAntiLog : BaseAntiLog() {
    private const val MaxLines = 5_000
    private val lines = ArrayDeque<String>()

    override val name = "CachedAntiLog"
    override val minPriority = LogLevel.VERBOSE
    override val writeExceptionAsText = true
    override val writeTime = true
    override val timeZone = TimeZone.UTC

    override suspend fun writeLine(line: String) = synchronized(lines) {
        lines.addLast(line)
        while (lines.size > MaxLines) lines.removeFirst()
    }

    override suspend fun writeException(t: Throwable) = Unit

    /**
     * Writes the cached lines to [sink] and closes it.
     */
    fun writeCache(sink: Sink) {
        val copy = synchronized(lines) { lines.toList() }
        sink.buffer().use { buffer ->
            copy.forEach { buffer.writeUtf8(it).writeUtf8("\n") }
        }
    }
}
