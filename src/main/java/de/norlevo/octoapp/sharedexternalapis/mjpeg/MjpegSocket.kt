/*
 * Streams MJPEG frames from an HTTP multipart response as a Flow of snapshots. The public
 * connect() opens a fresh client via the private connect, checks the status and pulls the
 * multipart boundary from the Content-Type header. It then loops over readNextImage, which pushes
 * raw chunks into an MjpegImageCache, locates a complete image between boundaries and decodes it.
 * Failures are sent through the channel as values and rethrown in map, so collectors see them as
 * flow errors. The read buffer and image cache are instance state, so every collection of
 * connect() shares them.
 */
package de.norlevo.octoapp.sharedexternalapis.mjpeg

import android.graphics.Bitmap
import de.norlevo.octoapp.sharedcommon.exceptions.PrinterApiException
import de.norlevo.octoapp.sharedcommon.exceptions.SuppressedIllegalStateException
import de.norlevo.octoapp.sharedcommon.http.DefaultHttpClient
import de.norlevo.octoapp.sharedcommon.http.HttpExceptionGenerator
import de.norlevo.octoapp.sharedcommon.http.config.HttpClientSettings
import de.norlevo.octoapp.sharedcommon.http.config.LogLevel
import io.github.aakira.napier.Napier
import io.ktor.client.request.prepareRequest
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.Url
import io.ktor.http.takeFrom
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readAvailable
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.seconds
import kotlin.time.measureTime
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.map

internal class MjpegSocket(
    maxImageSize: Int?,
    private val url: Url,
    private val httpClientSettings: HttpClientSettings,
    private val logTag: String,
) {

    private val exceptionGenerator = HttpExceptionGenerator()
    /**
     * Reused read buffer of 16 KiB; only the first `read` bytes of each fill are handed to the
     * cache.
     */
    private val tempCache = ByteArray(16 * 1024)
    private val cache = MjpegImageCache(maxImageSize, logTag)

    /**
     * Typed as Any because both snapshots and exceptions are sent; the map below restores the
     * snapshot type.
     */
    fun connect(): Flow<MjpegConnection.MjpegSnapshot> = channelFlow<Any> {
        connect(then = { boundary, input ->
            try {
                // The cache outlives a single connection, so it is reset before the first image of
                // each connection is read.
                cache.reset()
                var frame = readNextImage(cache, boundary, input)
                while (true) {
                    send(MjpegConnection.MjpegSnapshot.Frame(frame = frame.first, analytics = frame.second))
                    frame = readNextImage(cache, boundary, input)
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown without being sent, so a normal stop is not reported to
                // collectors as an error.
                throw e
            } catch (e: Exception) {
                Napier.w("Caught exception, emitting and throwing: ${e::class.simpleName}", tag = logTag)
                // Sending the exception lets map rethrow it downstream; rethrowing here also ends
                // the producer.
                send(e)
                throw e
            } finally {
                Napier.e("Connection closed", tag = logTag)
            }
        })
    }.map {
        when (it) {
            is MjpegConnection.MjpegSnapshot -> it
            is Throwable -> throw it
            else -> throw IllegalStateException("Unable to handle $it")
        }
    }.catch {
        throw (it)
    }

    // Reads until a complete image is in the cache; images that can't be decoded are dropped and the next one is read
    private suspend fun readNextImage(
        cache: MjpegImageCache,
        boundary: String,
        input: ByteReadChannel,
        dropCount: Int = 0
    ): Pair<Bitmap, MjpegConnection.Analytics> {
        // start, end and nextOffset start fresh on every call, including the recursive retry after
        // a failed decode.
        var start: Int? = null
        var end: Int? = null
        var nextOffset = 0
        // Each undecodable image recurses with dropCount + 1, so after five failed decodes in a
        // row the sixth call sees 5 and gives up.
        if (dropCount >= 5) throw IOException("Too many dropped frames")

        var readTime = 0.seconds
        var indexTime = 0.seconds
        while (true) {
            var read = 0
            readTime += measureTime {
                read = input.readAvailable(tempCache, 0, tempCache.size)
            }

            // readAvailable returns -1 once the channel is closed, which ends the stream here.
            if (read < 0) {
                throw IOException("Connection broken")
            }

            cache.push(tempCache, read)
            indexTime += measureTime {
                // nextOffset lets the next scan resume where this one stopped instead of searching
                // the whole cache again.
                val indices = cache.indexOf(nextOffset, boundary)
                start = indices.start
                end = indices.end
                nextOffset = indices.nextOffset
            }

            if (start != null && end != null) {
                break
            }
        }

        var bitmap: Bitmap? = null
        val decodeTime = measureTime {
            // The loop above only breaks once both indices are set.
            bitmap = cache.readImage(start!!, end!!)
        }

        return bitmap?.let {
            // The image size reported in the analytics is end minus start, in bytes.
            it to MjpegConnection.Analytics(readTime, indexTime, decodeTime, dropCount, end!! - start!!, 0f, cache.imageCounter)
        } ?: readNextImage(cache, boundary, input, dropCount = dropCount + 1)
    }

    private suspend fun connect(then: suspend (boundary: String, input: ByteReadChannel) -> Unit) = try {
        // A new client is created for each connection with verbose logging, and use closes it once
        // the body handler returns or throws.
        DefaultHttpClient(httpClientSettings.copy(logLevel = LogLevel.Verbose, logTag = "Mjpeg/$logTag")).use { client ->
            Napier.i("Connecting with new HTTP client", tag = logTag)
            // Local copy, because inside the request builder `url` refers to the builder's own
            // url, not this property.
            val url = url
            client.prepareRequest {
                this.url.takeFrom(url)
                method = HttpMethod.Get
            }.execute {
                val status = it.status.value
                // Any non-2xx status becomes a PrinterApiException carrying the response body
                // text.
                if (status !in 200..299) {
                    throw PrinterApiException(url, status, it.bodyAsText())
                }
                Napier.i("Connected with ${it.status.value}, getting boundary", tag = logTag)
                val boundary = it.extractBoundary()
                Napier.i("Boundary extracted, starting to load images ($boundary)", tag = logTag)

                // Get the content of the response
                then(boundary, it.bodyAsChannel())
            }
        }
    } finally {
        Napier.i("HTTP client recycled", tag = logTag)
    }

    private fun HttpResponse.extractBoundary(): String {
        // Get the content type
        val boundary = headers[HttpHeaders.ContentType]
            ?: throw SuppressedIllegalStateException("Unable to get content type")

        val tokens = boundary.split(";".toRegex()).toTypedArray()

        // Find the proper boundary
        for (token in tokens) {
            // Tokens are not trimmed here, so the multipart type must come before any space.
            // Example: "multipart/x-mixed-replace; boundary=--frame" matches, and "
            // boundary=--frame" later trims to "boundary=--frame", yielding "--frame".
            if (!token.startsWith("multipart/")) {
                continue
            }

            var mpartBoundary: String? = null
            for (token2 in tokens) {
                // Trim the token
                var start = 0
                var end = token2.length - 1
                var startFound = false
                // Trims characters at or below a space from both ends; an all-blank token leaves
                // start past end and gives an empty string.
                while (start <= end) {
                    if (!startFound) {
                        if (token2[start] > ' ') {
                            startFound = true
                        } else {
                            start++
                        }
                    }

                    if (startFound) {
                        if (token2[end] > ' ') {
                            break
                        }

                        end--
                    }
                }
                val trimmed = token2.subSequence(start, end + 1).toString()

                // Get the value
                if (trimmed.startsWith("boundary=")) {
                    // If several boundary tokens exist, the last one wins.
                    mpartBoundary = trimmed
                        .removePrefix("boundary=")
                        .removePrefix("--")
                }
            }

            // Return the boundary
            if (mpartBoundary == null) {
                throw java.lang.Exception("Unable to find mjpeg boundary from $tokens")
            }

            // Strip surrounding quotes if present
            return if (mpartBoundary.first() == '\"' && mpartBoundary.last() == '\"') {
                "--${mpartBoundary.removePrefix("\"").removeSuffix("\"")}"
            } else {
                "--$mpartBoundary"
            }
        }

        // Nothing found: no proper content-type
        throw MjpegConnection.NoImageResourceException(boundary)
    }
}
