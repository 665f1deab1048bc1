/*
 * Handles each event of one printer instance. For the active instance it first updates the
 * analytics profile, then keeps the instance's message cache (keyed by message class) and its
 * connection-event flow up to date.
 */
package de.norlevo.octoapp.base.network

import de.norlevo.octoapp.engine.models.event.Event
import de.norlevo.octoapp.engine.models.event.Message
import io.github.aakira.napier.Napier

class CreateFillPassiveFlowsHandler(private val instanceId: String, private val provider: PrinterEngineProvider) : suspend (Event) -> Unit {

  override suspend fun invoke(event: Event) {
    // Fill in missing data in each message and add the message to the cache.
    // This ensures that a message always has all data of the printer
    if (instanceId == provider.activeInstanceId) {
      provider.updateAnalyticsProfileWithEvents(event, instanceId)
    }

    val flow = provider.createCacheMessageFlow(instanceId)

    // Cache passive messages
    if (event is Event.MessageReceived) {
      val eventMessage = if (event.message is Message.Current) {
        val current = event.message as Message.Current
        // Fields missing from the new Current message fall back to the cached one, and empty temps
        // also fall back, ending in an empty list. State always comes from the new message.
        val currentCached = flow.value[Message.Current::class]?.message as Message.Current?
        current.copy(
          temps = current.temps?.takeIf { it.isNotEmpty() } ?: currentCached?.temps ?: listOf(),
          progress = current.progress ?: currentCached?.progress,
          job = current.job ?: currentCached?.job,
          state = current.state,
        )
      } else event.message

      // Add message to cache and increase counter
      val counter = (flow.value[eventMessage::class]?.counter ?: -1) + 1
      // The counter starts at 0 for the first message of a class and then goes 1, 2, and so on. A
      // new map is assigned so the flow sees a changed value.
      flow.value = flow.value.toMutableMap().apply {
        this[eventMessage::class] = PrinterEngineProvider.MessageWrapper(eventMessage, counter)
      }
    }


    // Cache connected/disconnected
    if (event is Event.Connected) {
      Napier.i(tag = provider.tag, message = "Connected $instanceId @ ${event.connectionType}")
      provider.createConnectEventFlow(instanceId).value = event
    }
    if (event is Event.Disconnected) {
      Napier.i(tag = provider.tag, message = "Disconnected $instanceId")
      provider.createConnectEventFlow(instanceId).value = null
      event.exception?.let { provider.detectBrokenSetupInterceptorFactory.buildFor(instanceId).inspect(it) }
    }
  }
}
