package de.norlevo.octoapp.engine.moonraker.connection

/**
 * One way of talking to Moonraker (websocket or HTTP). [connect] suspends while the connection
 * lives; failures of the connection's coroutines go to [handleException].
 */
internal interface MoonrakerTransport {
    val requestHandler: MoonrakerRequestHandler

    suspend fun connect(lightweight: Boolean)

    fun handleException(throwable: Throwable)
}
