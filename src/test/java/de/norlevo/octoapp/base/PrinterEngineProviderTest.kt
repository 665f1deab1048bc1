/*
 * Robolectric tests of the passive flows in printerEngineProvider. These flows fill only from
 * traffic that another collector causes. The first test saves a BackendType.Moonraker printer
 * pointing at MoonrakerStandIn and opens a connection by collecting eventFlow. It then waits for
 * the passive connection event and for a current message that carries temperatures. The second
 * test feeds CreateFillPassiveFlowsHandler two partial Message.Current values by hand and reads
 * the merged result from createCacheMessageFlow.
 */
package de.norlevo.octoapp.base

import de.norlevo.octoapp.base.data.models.BackendType
import de.norlevo.octoapp.base.data.models.PrinterConfigurationV3
import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.base.network.CreateFillPassiveFlowsHandler
import de.norlevo.octoapp.engine.models.event.Event
import de.norlevo.octoapp.engine.models.event.HistoricTemperatureData
import de.norlevo.octoapp.engine.models.event.Message
import de.norlevo.octoapp.engine.models.printer.PrinterState
import de.norlevo.octoapp.sharedcommon.http.framework.toUrl
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.moonraker.MoonrakerStandIn
import kotlin.time.Clock

@RunWith(RobolectricTestRunner::class)
class PrinterEngineProviderTest {

    /**
     * Started when the test object is built. JUnit builds one object per test method, so each test
     * gets its own server, which tearDown closes.
     */
    private val standIn = MoonrakerStandIn(apiKey = "key").start()

    @After
    fun tearDown() = standIn.close()

    @Test
    fun `passive status of a saved printer arrives while a connection is open`() = runBlocking(Dispatchers.Default) {
        val graph = SharedBaseInjector.get()
        val config = PrinterConfigurationV3(id = "p", webUrl = standIn.url.toUrl(), apiKey = "key", type = BackendType.Moonraker)
        graph.printerConfigRepository.setActive(config, "test")
        val provider = graph.printerEngineProvider

        // A 30-second bound, so a message that never comes fails the test instead of hanging it.
        withTimeout(30_000) {
            // Listen for the connect event before the connection can open
            val connected = async(start = CoroutineStart.UNDISPATCHED) { provider.passiveConnectionEventFlow("test", "p").first { it != null } }
            // Collecting eventFlow is what keeps a connection open; the passive flows below only
            // fill while it runs. The job is cancelled at the end of the block.
            val connection = launch { provider.eventFlow("test", "p").collect {} }
            // Skips current messages whose temps list is still empty and takes the first one with
            // data.
            val current = provider.passiveCurrentMessageFlow("test", "p").first { it.temps.isNotEmpty() }

            // The newest temperature entry must name both the extruder and the bed heater.
            assertTrue(current.temps.last().components.keys.containsAll(listOf("extruder", "heater_bed")))
            assertNotNull(connected.await())
            connection.cancel()
        }
    }

    @Test
    fun `a partial status takes the temperatures of the one before and keeps its own state`() = runBlocking {
        val provider = SharedBaseInjector.get().printerEngineProvider
        // The handler writes into the provider's cache under instance id "q", the same id read
        // back below.
        val handler = CreateFillPassiveFlowsHandler("q", provider)
        val temps = listOf(HistoricTemperatureData(time = 1))
        // The first message carries only temperatures and the second only a state. The cache must
        // merge them rather than let the second replace the first.
        handler(Event.MessageReceived(Message.Current(temps = temps, serverTime = Clock.System.now())))
        handler(Event.MessageReceived(Message.Current(state = PrinterState.State(text = "Printing"), serverTime = Clock.System.now())))

        // The cache value is a map keyed by message class, so getValue throws if no
        // Message.Current entry was stored.
        val cached = provider.createCacheMessageFlow("q").value.getValue(Message.Current::class)
        assertEquals(temps, (cached.message as Message.Current).temps)
        assertEquals("Printing", (cached.message as Message.Current).state.text)
        // Two messages gave a counter of 1.
        assertEquals(1, cached.counter)
    }
}
