package de.norlevo.octoapp.base

import de.norlevo.octoapp.base.data.models.PrinterConfigurationV3
import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.base.network.PrinterEngineProvider
import de.norlevo.octoapp.engine.EventSource
import de.norlevo.octoapp.engine.PrinterEngine
import de.norlevo.octoapp.engine.models.event.Event
import de.norlevo.octoapp.engine.models.event.HistoricTemperatureData
import de.norlevo.octoapp.engine.models.event.Message
import de.norlevo.octoapp.engine.models.printer.PrinterState
import de.norlevo.octoapp.sharedcommon.http.ConnectionType
import de.norlevo.octoapp.sharedcommon.http.framework.toUrl
import io.mockk.every
import io.mockk.mockk
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.time.Clock

@RunWith(RobolectricTestRunner::class)
class PrinterEngineProviderTest {

    @Test
    fun `passive status of a saved printer arrives complete while a connection is open`() = runBlocking(Dispatchers.Default) {
        // A printer whose engine emits what the test sends, to whoever listens
        val events = MutableSharedFlow<Event>()
        val engine = mockk<PrinterEngine>(relaxed = true) {
            every { eventSource } returns mockk<EventSource> {
                every { eventFlow(any(), any()) } returns events
                every { passiveEventFlow() } returns events
            }
        }
        val graph = SharedBaseInjector.get()
        graph.printerConfigRepository.setActive(PrinterConfigurationV3(id = "p", webUrl = "http://printer.local".toUrl(), apiKey = ""), "test")
        val provider = object : PrinterEngineProvider(graph.printerConfigRepository, graph.preferences, graph.cachedDns) {
            override fun createEngine(config: PrinterConfigurationV3, loggingTag: String, interpolateEvents: Boolean) = engine
        }

        withTimeout(10_000) {
            val connection = launch { provider.eventFlow("test", "p").collect {} }
            val connected = async { provider.passiveConnectionEventFlow("test", "p").first { it != null } }
            // The connection, the cache filling and the two listeners
            events.subscriptionCount.first { it >= 2 }

            val temps = listOf(HistoricTemperatureData(time = 1))
            events.emit(Event.Connected(ConnectionType.Default))
            events.emit(Event.MessageReceived(Message.Current(temps = temps, serverTime = Clock.System.now())))
            assertEquals(temps, provider.passiveCurrentMessageFlow("test", "p").first().temps)

            // A partial message: its temperatures come from the one before, its state is its own
            events.emit(Event.MessageReceived(Message.Current(state = PrinterState.State(text = "Printing"), serverTime = Clock.System.now())))
            val second = provider.passiveCurrentMessageFlow("test", "p").first { it.state.text != null }
            assertEquals(temps, second.temps)
            assertEquals("Printing", second.state.text)
            assertEquals(ConnectionType.Default, connected.await()?.connectionType)
            connection.cancel()
        }
    }
}
