package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.base.data.models.BackendType
import de.norlevo.octoapp.base.data.models.PrinterConfigurationV3
import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.base.exceptions.BrokenSetupException
import de.norlevo.octoapp.viewmodels.BaseOrchestratorViewModelCore.NavigationState
import io.ktor.http.Url
import java.io.IOException
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BaseOrchestratorViewModelCoreTest {

    @Test
    fun `navigation goes to sign-in without an active printer, to its controls with one, to its repair when broken until it is saved again`() = runBlocking(Dispatchers.Default) {
        val repository = SharedBaseInjector.get().printerConfigRepository
        val core = BaseOrchestratorViewModelCore()
        // One collection, as the activity holds it
        val state = core.navigationState.stateIn(this, SharingStarted.Eagerly, null)
        suspend fun await(expected: (NavigationState?) -> Boolean) = withTimeout(10.seconds) { state.first(expected) }

        await { it == NavigationState.Login }
        val printer = PrinterConfigurationV3(id = "p", webUrl = Url("http://127.0.0.1:1"), apiKey = "", type = BackendType.Moonraker)
        repository.setActive(printer, "test")
        await { (it as? NavigationState.Active)?.instanceId == "p" }
        BrokenSetupException(IOException("gone"), "Sign in again", printer, needsRepair = true).errorEventRepairAction(core)()
        await { it == NavigationState.Repair("p") }
        repository.update("p") { it.copy(apiKey = "new") }
        assertEquals("p", (await { it is NavigationState.Active } as NavigationState.Active).instanceId)
        coroutineContext.cancelChildren()
    }
}
