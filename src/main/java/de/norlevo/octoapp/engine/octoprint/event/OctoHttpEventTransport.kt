/*
 * Streams printer events over SockJS XHR polling. Each connect builds a session path from a random
 * server number and a UUID prefix. The first poll opens the session, and a collector sends
 * throttle and subscription settings whenever the config changes. A polling loop hands parsed
 * messages to the event sink. A Connected or ReAuthRequired message triggers a login and a config
 * resend from inside the poll. handleException and the poll share reconnectCounter and
 * lastMessageReceivedAt to decide when Disconnected is emitted and how long to wait before connect
 * runs again.
 */
package de.norlevo.octoapp.engine.octoprint.event

import de.norlevo.octoapp.engine.api.LoginApi
import de.norlevo.octoapp.engine.exceptions.InvalidApiKeyException
import de.norlevo.octoapp.engine.framework.BaseUrlRotator
import de.norlevo.octoapp.engine.framework.guessConnectionType
import de.norlevo.octoapp.engine.framework.urlFromPath
import de.norlevo.octoapp.engine.framework.json.engineJson
import de.norlevo.octoapp.engine.models.event.Event
import de.norlevo.octoapp.engine.octoprint.dto.event.OctoEventTransportAuthentication
import de.norlevo.octoapp.engine.octoprint.dto.event.OctoEventTransportConfiguration
import de.norlevo.octoapp.engine.octoprint.dto.event.OctoMessage
import de.norlevo.octoapp.engine.octoprint.mappers.map
import de.norlevo.octoapp.engine.octoprint.serializer.OctoEventMessageListSerializer
import de.norlevo.octoapp.sharedcommon.http.ConnectionType
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import java.io.IOException
import java.util.UUID
import kotlin.time.Clock
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString

internal class OctoHttpEventTransport(
    parentJob: Job,
    parenTag: String,
    loginApi: () -> LoginApi,
    private val eventSink: OctoEventSource,
    private val baseUrlRotator: BaseUrlRotator,
    private val httpClient: HttpClient,
    private val onCurrentReceived: (Pair<String, OctoMessage.Current>?) -> Unit,
) : OctoEventTransport(
    loginApi = loginApi,
    parentJob = parentJob,
    parentTag = parenTag,
) {

    /**
     * Counts reconnects since the last session whose opening poll succeeded; handleException
     * raises it and connect resets it.
     */
    private var reconnectCounter = 0
    /**
     * The random three-digit server segment of the SockJS path is chosen once per transport, so
     * reconnects keep it and only the session segment changes.
     */
    private var loadBalancerId = (100..999).random()
    /**
     * Set on every poll response whatever its status; starting in the distant past makes an error
     * before any response count as a long silence.
     */
    private var lastMessageReceivedAt = Instant.DISTANT_PAST

    override val name = "XHR"

    override fun connect() {
        recreateScope().run {
            // For example, 417 and the UUID prefix "3f2a9c1e" give the path
            // sockjs/417/3f2a9c1e/xhr.
            val sessionId = loadBalancerId to UUID.randomUUID().toString().split("-")[0]
            val tag = tag
            // Passes null before each new session; later Current messages are passed with the
            // "<unavailable>" label.
            onCurrentReceived(null)

            launch {
                Napier.i(
                    message = "Starting XHR transport session ${sessionId.first}/${sessionId.second}",
                    tag = tag,
                )

                // The opening poll gets the 'o' frame, and its result is discarded.
                receiveSingle(sessionId)
                // Returns at once after launching a collector, so settings go out while polling
                // runs.
                sendConfigurations(sessionId)

                receiveAll(this, sessionId)
                // receiveAll also only launches, so the counter resets as soon as the opening poll
                // has succeeded, not when polling ends.
                reconnectCounter = 0
            }
        }
    }

    private fun receiveAll(scope: CoroutineScope, sessionId: Pair<Int, String>) = scope.launch {
        var connectionType: ConnectionType? = null

        while (isActive) {
            val (messages, actualConnectionType) = receiveSingle(sessionId)
            // Emits Connected on the loop's first poll and again whenever the guessed connection
            // type changes, for example after the rotator switches base URL.
            if (connectionType != actualConnectionType) {
                connectionType = actualConnectionType
                eventSink.emitEvent(Event.Connected(actualConnectionType))
            }
            messages.forEach {
                if (it is OctoMessage.Current) onCurrentReceived("<unavailable>" to it)
                Napier.v(
                    message = "Received message ${it.toString().take(128)}",
                    tag = tag
                )
                eventSink.emitEvent(Event.MessageReceived(it.map()))
            }

            // With a throttle of 2 the loop waits 2 seconds between polls.
            delay(1.seconds * config.value.throttle.throttle)
        }
    }

    private fun sendConfigurations(sessionId: Pair<Int, String>) = scope.launch {
        config.collectLatest {
            // collectLatest cancels a send still running when a newer config arrives, and a config
            // is sent only when beforeSendingConfig returns true.
            if (beforeSendingConfig()) doSendConfiguration(sessionId, it)
        }
    }

    private suspend fun sendConfigurationOnce(sessionId: Pair<Int, String>) {
        doSendConfiguration(sessionId, config.first())
    }

    private suspend fun doSendConfiguration(sessionId: Pair<Int, String>, config: OctoEventTransportConfiguration) {
        Napier.i(
            message = "Sending throttle: ${config.throttle}",
            tag = tag,
        )
        // The throttle always goes out before the subscription.
        send(sessionId, message = config.throttle.toMessageJson())

        Napier.i(
            message = "Sending subscription: ${config.subscription}",
            tag = tag,
        )
        send(sessionId, message = config.subscription.toMessageJson())
    }

    private suspend fun send(sessionId: Pair<Int, String>, message: String) = baseUrlRotator.request {
        httpClient.post {
            urlFromPath(it, "sockjs", sessionId.first.toString(), sessionId.second, "xhr_send")
            // The millisecond timestamp gives each request its own URL.
            parameter("t", Clock.System.now().toEpochMilliseconds())
            // Strings need to be quoted: "message" -> "\"my message\""
            setBody("[\n\"${message.replace("\"", "\\\"")}\"\n]")
        }
    }

    private suspend fun doLogIn(sessionId: Pair<Int, String>) {
        val authLogin = logIn()
        // Only the text before the first colon is logged; the rest is masked.
        Napier.d("Sending auth ${authLogin.split(":")[0]}:****", tag = tag)
        send(
            sessionId,
            message = engineJson.encodeToString(OctoEventTransportAuthentication(authLogin))
        )

        // After authenticating, the current config is sent once more.
        sendConfigurationOnce(sessionId)
    }

    private suspend fun receiveSingle(
        sessionId: Pair<Int, String>
    ) = baseUrlRotator.request {
        val response = httpClient.post {
            urlFromPath(it, "sockjs", sessionId.first.toString(), sessionId.second, "xhr")
            parameter("t", Clock.System.now().toEpochMilliseconds())
        }

        val text = response.bodyAsText()
        lastMessageReceivedAt = Clock.System.now()

        // SockJS frames are told apart by the first character: 'o' open, 'a' message array, 'h'
        // heartbeat, 'c' close.
        val messages: List<OctoMessage> = when {
            text.isEmpty() || response.status == HttpStatusCode.NoContent -> listOf()
            text[0] == 'o' -> listOf<OctoMessage>().also {
                Napier.i("Session start confirmed", tag = tag)
            }
            // After the leading 'a' the rest is a JSON array; login runs here, inside the poll,
            // before the messages are returned.
            text[0] == 'a' -> parseMessage(text.drop(1)).also { list ->
                val connected = list.filterIsInstance<OctoMessage.Connected>().firstOrNull()
                if (connected != null) {
                    onConnected(connected)
                    doLogIn(sessionId)
                } else if (list.any { it is OctoMessage.ReAuthRequired }) {
                    logOut()
                    doLogIn(sessionId)
                }
            }
            text[0] == 'h' -> listOf()
            text[0] == 'c' -> listOf()
            // An HTML page instead of a SockJS frame is raised as an IOException subclass.
            text.startsWith("<html>", ignoreCase = true) || text.startsWith("<!doctype html>", ignoreCase = true) -> {
                throw IllegalHtmlResponseException()
            }
            else -> error("Recieved illegal message: $text")
        }

        // Returns the messages paired with the connection type guessed from the call.
        messages to response.call.guessConnectionType()
    }

    private fun parseMessage(text: String) = engineJson.decodeFromString(
        OctoEventMessageListSerializer(), text
    )

    override fun handleException(e: Throwable) {
        scope.launch {
            val tag = tag
            Napier.e(
                message = "Received error, reconnecting",
                throwable = e,
                tag = tag
            )
            val timeWithoutMessage = Clock.System.now() - lastMessageReceivedAt

            // The first errors reconnect quietly; Disconnected is emitted only after more than one
            // retry or when no response came for longer than the timeout, and at once for a refused key.
            if (reconnectCounter > 1 || timeWithoutMessage > OctoWebsocketConfig.shotNoMessageTimeout || e is InvalidApiKeyException) {
                eventSink.emitEvent(Event.Disconnected(e, reconnectCounter))
            }

            // The counter maps to a delay: 0 gives 0 s, 1 gives 1 s, 2 gives 2 s, and 5 is capped
            // to 3 s.
            val reconnectDelay = (1.seconds * reconnectCounter).coerceAtMost(3.seconds)
            delay(reconnectDelay)
            Napier.w("Reconnecting after exception", tag = tag)
            // Raised after the wait, so the first retry after a success happens without delay.
            reconnectCounter++
            connect()
        }
    }

    private class IllegalHtmlResponseException :
        IOException("Response is not a SockJS response but HTML. This is usually a setup issue.")
}
