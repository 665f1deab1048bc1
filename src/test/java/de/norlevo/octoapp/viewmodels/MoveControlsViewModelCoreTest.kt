package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.base.data.models.BackendType
import de.norlevo.octoapp.base.data.models.PrinterConfigurationV3
import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.base.usecase.StartPrintJobUseCase
import de.norlevo.octoapp.engine.models.files.FileOrigin
import de.norlevo.octoapp.engine.models.files.FileReference
import de.norlevo.octoapp.sharedcommon.http.framework.toUrl
import java.io.File
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.moonraker.MoonrakerStandIn

@RunWith(RobolectricTestRunner::class)
class MoveControlsViewModelCoreTest {

    private val standIn = MoonrakerStandIn(printSeconds = 600.0).start()
    private val graph = SharedBaseInjector.get()

    @After
    fun tearDown() {
        graph.preferences.moveDuringPrint = false
        standIn.close()
    }

    @Test
    fun `while printing the move control hides unless moves during prints are allowed, and then only jogs`() = runBlocking(Dispatchers.Default) {
        graph.printerConfigRepository.setActive(PrinterConfigurationV3(id = "move", webUrl = standIn.url.toUrl(), apiKey = "", type = BackendType.Moonraker), "test")
        launch { graph.printerEngineProvider.eventFlow("test", "move").collect {} }
        val state = MoveControlsViewModelCore("move").state.stateIn(this, SharingStarted.Eagerly, null)
        suspend fun await(expected: (MoveControlsViewModelCore.State) -> Boolean) = withTimeout(20.seconds) { state.first { it != null && expected(it) } }
        await { it.visible && !it.limitedControls }

        File(standIn.root, "gcodes/cube.gcode").writeText("G28\n" + (1..300).joinToString("\n") { "G1 X${it % 100} Y20 Z1" })
        val file = graph.printerEngineProvider.printer("move").filesApi.getAllFiles(FileOrigin.Gcode).files.children.orEmpty().single { it.name == "cube.gcode" }
        graph.startPrintJobUseCase().execute(StartPrintJobUseCase.Params(file = file as FileReference.File, instanceId = "move"))
        await { !it.visible }
        graph.preferences.moveDuringPrint = true
        await { it.visible && it.limitedControls }
        coroutineContext.cancelChildren()
    }
}
