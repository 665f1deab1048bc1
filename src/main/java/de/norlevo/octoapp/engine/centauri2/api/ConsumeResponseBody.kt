package de.norlevo.octoapp.engine.centauri2.api

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.utils.io.ByteReadChannel

/**
 * Reads the response body as a channel and passes it to [consume].
 */
internal class ConsumeResponseBody<RESULT>(private val consume: suspend (ByteReadChannel) -> RESULT) :
    suspend (HttpResponse) -> RESULT {

    /**
     * Being a function type lets this be passed wherever a response handler is expected; consume
     * decides how much of the channel to read.
     */
    override suspend fun invoke(response: HttpResponse) = consume(response.bodyAsChannel())
}
