/*
 * Runs a suspending callback on an HTTP response and hands it the response body as a byte channel
 * to read.
 */
package de.norlevo.octoapp.engine.centauri.api

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.utils.io.ByteReadChannel

class ResponseBodyConsumer(private val consume: suspend (source: ByteReadChannel) -> Unit) {
    suspend operator fun invoke(response: HttpResponse) = consume(response.bodyAsChannel())
}
