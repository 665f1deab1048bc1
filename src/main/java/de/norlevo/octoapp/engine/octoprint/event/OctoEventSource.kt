/*
 * Relays OctoPrint events to subscribers through one shared flow and counts collectors to start
 * and stop the transport. It also tracks whether the connection is active. emitEvent updates the
 * active flag on connect and disconnect, remembers the latest current message and then emits. The
 * inject methods build synthetic events from that remembered message. They do nothing while
 * interpolation is off or before any current message has arrived.
 */
package de.norlevo.octoapp.engine.octoprint.event

import de.norlevo.octoapp.engine.EventSink
import de.norlevo.octoapp.engine.EventSource
import de.norlevo.octoapp.engine.models.event.Event
import de.norlevo.octoapp.engine.models.event.Message
import de.norlevo.octoapp.engine.models.files.FileReference
import de.norlevo.octoapp.engine.models.job.JobInformation
import de.norlevo.octoapp.engine.models.printer.ComponentTemperature
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.flow.updateAndGet

/**
 * OctoPrint's events. The transport runs while at least one [eventFlow] is collected; the last
 * current message is kept so interpolated events can be derived from it.
 */
internal class OctoEventSource(
    private val interpolateEvents: Boolean,
    private val startTransport: () -> Unit,
    private val stopTransport: () -> Unit,
) : EventSource, EventSink {

    /**
     * replay = 1 hands a new collector the latest event at once. Together with extraBufferCapacity
     * of 16, up to 17 events can be buffered before emit suspends on a slow collector.
     */
    private val events = MutableSharedFlow<Event>(replay = 1, extraBufferCapacity = 16)
    /**
     * Counts eventFlow collectors; updateAndGet makes each increment and decrement atomic.
     */
    private val collectors = MutableStateFlow(0)
    private val mutableActive = MutableStateFlow(false)
    val active = mutableActive.asStateFlow()
    /**
     * A plain var, written by emitEvent and read by the inject methods.
     */
    private var lastCurrent: Message.Current? = null

    override suspend fun emitEvent(e: Event) {
        when (e) {
            is Event.Connected -> mutableActive.value = true
            is Event.Disconnected -> mutableActive.value = false
            else -> Unit
        }
        ((e as? Event.MessageReceived)?.message as? Message.Current)?.let { lastCurrent = it }
        // Emits after the state updates, so a collector that sees Connected already finds active
        // true.
        events.emit(e)
    }

    /**
     * Only the first collector (count 0 to 1) starts the transport, and only the last to finish
     * (count 1 to 0) stops it. Example: with two collectors, cancelling one leaves the count at 1
     * and the transport running.
     */
    override fun eventFlow(tag: String, config: EventSource.Config) = events
        .onSubscription { if (collectors.updateAndGet { it + 1 } == 1) startTransport() }
        .onCompletion { if (collectors.updateAndGet { it - 1 } == 0) {
                stopTransport()
                // Clears active directly on stop instead of waiting for a Disconnected event.
                mutableActive.value = false
            } }

    /**
     * Collecting this flow does not change the count. Observers see whatever is emitted but never
     * start or stop the transport.
     */
    override fun passiveEventFlow() = events.asSharedFlow()

    override suspend fun injectInterpolatedTemperatureTarget(targets: Map<String, Float>) = injectInterpolated { current ->
        val last = current.temps.lastOrNull() ?: return@injectInterpolated current
        val components = last.components.toMutableMap()
        // Only the newest temps entry is rewritten, and ids not yet present start from an empty
        // ComponentTemperature. Example: targets {tool0: 210} on an entry with a tool0 target of 0
        // yields target 210 with the other fields kept.
        targets.forEach { (id, target) -> components[id] = (components[id] ?: ComponentTemperature()).copy(target = target) }
        current.copy(temps = current.temps.dropLast(1) + last.copy(components = components))
    }

    /**
     * Marks a copy of the last current message as printing the given file.
     */
    override suspend fun injectInterpolatedPrintStart(file: FileReference.File) = injectInterpolated { current ->
        current.copy(job = JobInformation(file = file), state = current.state.copy(flags = current.state.flags.copy(printing = true)))
    }

    override suspend fun injectInterpolatedEvent(event: (Message.Current) -> Message.Event) {
        // Emits straight to the flow rather than through emitEvent, so lastCurrent and active are
        // left unchanged.
        if (!interpolateEvents) return
        lastCurrent?.let { events.emit(Event.MessageReceived(event(it))) }
    }

    private suspend fun injectInterpolated(block: (Message.Current) -> Message.Current) {
        if (!interpolateEvents) return
        // Goes through emitEvent so the synthetic message becomes the new lastCurrent, and later
        // injections build on it.
        lastCurrent?.let { emitEvent(Event.MessageReceived(block(it))) }
    }

}
