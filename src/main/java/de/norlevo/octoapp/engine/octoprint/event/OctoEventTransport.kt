package de.norlevo.octoapp.engine.octoprint.event

import de.norlevo.octoapp.engine.api.LoginApi
import de.norlevo.octoapp.engine.octoprint.dto.event.OctoEventTransportConfiguration
import de.norlevo.octoapp.engine.octoprint.dto.event.OctoMessage
import io.github.aakira.napier.Napier
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * A push connection to OctoPrint. [connect] starts a session in a fresh [scope]; a failure in it
 * goes to [handleException]. The session logs in after OctoPrint's connected message.
 */
internal abstract class OctoEventTransport(
    private val loginApi: () -> LoginApi,
    private val parentJob: Job,
    parentTag: String,
) : AbstractTransport() {

    abstract val name: String
    val tag by lazy { "$parentTag/$name" }
    val config = MutableStateFlow(OctoEventTransportConfiguration())
    var scope = CoroutineScope(Dispatchers.Default)
        private set
    private var auth: String? = null
    private var connected: OctoMessage.Connected? = null

    abstract fun connect()

    abstract fun handleException(e: Throwable)

    fun disconnect() {
        scope.cancel()
    }

    protected fun recreateScope(): CoroutineScope {
        scope.cancel()
        connected = null
        scope = CoroutineScope(SupervisorJob(parentJob) + Dispatchers.Default + CoroutineExceptionHandler { _, e -> handleException(e) })
        return scope
    }

    /**
     * Configuration is only sent once the session knows OctoPrint (its connected message came).
     */
    protected fun beforeSendingConfig() = connected != null

    protected fun onConnected(message: OctoMessage.Connected) {
        Napier.i("Connected to OctoPrint ${message.displayVersion}", tag = tag)
        connected = message
    }

    protected suspend fun logIn(): String = auth ?: loginApi().logIn().also { auth = it }

    protected fun logOut() {
        auth = null
    }
}
