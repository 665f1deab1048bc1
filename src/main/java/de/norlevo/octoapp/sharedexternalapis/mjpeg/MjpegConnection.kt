/*
 * Turns an MjpegSocket stream into a flow of snapshots that starts with Loading, reconnects a
 * stream that has already delivered frames, stamps each frame with a measured FPS and lets at most
 * 60 frames per second through. load() builds the pipeline, and its local counters are captured by
 * the operator lambdas, so each call to load() gets fresh statistics. On a retry the upstream flow
 * block runs again, which emits Loading and calls socket.connect() on the same socket again.
 */
package de.norlevo.octoapp.sharedexternalapis.mjpeg

import android.graphics.Bitmap
import de.norlevo.octoapp.sharedcommon.exceptions.SuppressedException
import de.norlevo.octoapp.sharedcommon.ext.sharedIO
import de.norlevo.octoapp.sharedcommon.http.config.HttpClientSettings
import io.github.aakira.napier.Napier
import io.ktor.http.Url
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.retryWhen
import kotlinx.coroutines.delay

class MjpegConnection(
    streamUrl: Url,
    private val throwExceptions: Boolean = false,
    httpSettings: HttpClientSettings,
    name: String,
    maxSize: Int? = null,
) {

    companion object {
        /**
         * Shared by all instances, and each new connection takes the next value so log tags stay
         * distinct.
         */
        private var instanceCounter = 0
    }

    private val tag = "MjpegConnection/$name/${instanceCounter++}"
    private val socket = MjpegSocket(
        maxImageSize = maxSize,
        url = streamUrl,
        httpClientSettings = httpSettings,
        logTag = "Cache/$tag"
    )

    fun load(): Flow<MjpegSnapshot> {
        val maxFps = 60
        // Set on the first Frame and never reset, so a stream that failed before any frame arrived
        // is not retried.
        var hasBeenConnected = false
        var lastImageTime = Clock.System.now()
        var lastImageTimeFilter = Clock.System.now()
        val frameTimes = mutableListOf<Duration>()
        var fpsLogTimer = 0
        var readTime = 0.seconds
        var decodeTime = 0.seconds
        var searchTime = 0.seconds

        return flow {
            emit(MjpegSnapshot.Loading)
            emitAll(socket.connect())
        }
            .onCompletion { Napier.d(tag = tag, message = "Stopped stream: ${it?.let { it::class.simpleName }}") }
            .onStart { Napier.d(tag = tag, message = "Started stream") }
            .onEach { hasBeenConnected = hasBeenConnected || (it is MjpegSnapshot.Frame) }
            .retryWhen { cause, attempt ->
                Napier.e(tag = tag, message = "Stream failed (${cause::class.qualifiedName}: ${cause.message})", throwable = cause)
                // retryWhen does not reset attempt between failures, so the flow reconnects at
                // most twice in its life: attempt 0 waits 2000 ms, attempt 1 waits 4000 ms, and
                // attempt 2 rethrows the cause.
                if (throwExceptions) {
                    throw cause
                } else if (attempt < 2 && hasBeenConnected) {
                    val backoff = 2000 * (1 + attempt)
                    Napier.d(tag = tag, message = "Connection broke down, scheduling reconnect (attempt=$attempt, backoff=${backoff}ms)")
                    // Emitted from inside retryWhen, so collectors see Loading while the backoff
                    // delay runs.
                    emit(MjpegSnapshot.Loading)
                    delay(backoff)
                    Napier.d(tag = tag, message = "Reconnecting...")
                    true
                } else {
                    if (attempt >= 2) {
                        Napier.d(tag = tag, message = "Reconnection attempt failed, escalating error")
                    } else {
                        Napier.d(tag = tag, message = "Connection broke down but never was connected, skipping reconnect")
                    }

                    // Rethrow an unknown error once we hit 3 attempts
                    false
                }
            }
            .map {
                if (it is MjpegSnapshot.Frame) {
                    // For the first frame this interval is measured from the call to load(), so it
                    // includes connection time.
                    val frameTime = Clock.System.now() - lastImageTime
                    fpsLogTimer++
                    frameTimes.add(frameTime)

                    // Stats for logging
                    readTime += it.analytics.readTime
                    decodeTime += it.analytics.decodeTime
                    searchTime += it.analytics.searchTime

                    // Only keep 30 last values
                    if (frameTimes.size > 30) {
                        // Drops the oldest entries so the window holds the 30 most recent
                        // intervals.
                        frameTimes.subList(0, frameTimes.size - 30).clear()
                    }
                    lastImageTime = Clock.System.now()

                    // Use middle value of the sorted frame times as FPS
                    val fps = 1000f / frameTimes.sorted()[frameTimes.size / 2].inWholeMilliseconds
                    // The timing totals are summed over 101 frames, not averaged, and are cleared
                    // after each log line.
                    if (fpsLogTimer > 100) {
                        Napier.d(
                            tag = tag,
                            message = "FPS: %.1f (readTime=%s searchTime=%s decodeTime=%s, limit=%dFPS)".format(fps, readTime, searchTime, decodeTime, maxFps)
                        )
                        fpsLogTimer = 0
                        readTime = 0.seconds
                        decodeTime = 0.seconds
                        searchTime = 0.seconds
                    }

                    // copy runs the Analytics constructor again, so byteCountPerMinute is
                    // recomputed with the new fps.
                    it.copy(analytics = it.analytics.copy(fps = fps))
                } else {
                    it
                }
            }
            .filter { passthrough ->
                passthrough !is MjpegSnapshot.Frame || (Clock.System.now() - lastImageTimeFilter > 1.seconds / maxFps).also { passesFilter ->
                    if (passesFilter) {
                        lastImageTimeFilter = Clock.System.now()
                    }
                    passesFilter
                }
            }
            .flowOn(Dispatchers.sharedIO)
    }

    class NoImageResourceException(mimeType: String) : IllegalStateException("No image resource: $mimeType"),
        SuppressedException

    data class Analytics(
        val readTime: Duration,
        val searchTime: Duration,
        val decodeTime: Duration,
        val dropCount: Int,
        val byteCount: Int,
        val fps: Float,
        val frameId: Long,
    ) {
        /**
         * Assumes every frame has this size. For example, 50,000 bytes at 25 FPS gives 75,000,000
         * bytes per minute.
         */
        val byteCountPerMinute = (byteCount * fps * 60).toLong()
    }

    sealed class MjpegSnapshot {
        data class Frame(
            val frame: Bitmap,
            val analytics: Analytics
        ) : MjpegSnapshot()

        data object Loading : MjpegSnapshot()
    }
}
