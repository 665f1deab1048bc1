package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.base.data.models.BackendType
import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.base.usecase.CancelPrintJobUseCase
import de.norlevo.octoapp.base.usecase.StartPrintJobUseCase
import de.norlevo.octoapp.engine.models.files.FileOrigin
import de.norlevo.octoapp.engine.models.files.FileReference
import de.norlevo.octoapp.viewmodels.OctolapseSupportViewModelCore.State
import de.norlevo.testing.AppDriver
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.octoprint.OctoPrintStandIn

@RunWith(RobolectricTestRunner::class)
class OctolapseSupportViewModelCoreTest {

    private val graph = SharedBaseInjector.get()
    private val standIn = OctoPrintStandIn()
    private val url = standIn.start()
    private val app = AppDriver()
    private val scope = CoroutineScope(Dispatchers.Unconfined)

    @After
    fun tearDown() {
        scope.cancel()
        app.close()
        standIn.stop()
    }

    private fun printerState() = (URL("$url/api/job").openConnection() as HttpURLConnection).run {
        setRequestProperty("X-Api-Key", standIn.apiKey)
        Json.parseToJsonElement(inputStream.reader().readText()).jsonObject["state"]!!.jsonPrimitive.content
    }

    @Test
    fun `a starting print's snapshot plan shows with the file's layers, accepted the print runs, declined the printer stays operational`() {
        File(standIn.folder, "cube.gcode").writeText((1..3).joinToString("\n") { ";LAYER_CHANGE\nG1 Z${it * 0.2}\nG1 X10 Y10 E${it}\nG1 X20 Y20 E${it + 0.5}" })
        app.startControls(AppDriver.printer("octolapse", url, BackendType.OctoPrint, standIn.apiKey))
        val core = OctolapseSupportViewModelCore("octolapse")
        val states = mutableListOf<State>()
        scope.launch { core.state.collect { states += it } }
        fun startPrint() = runBlocking {
            val file = graph.printerEngineProvider.printer("octolapse").filesApi.getAllFiles(FileOrigin.Gcode).files.children.orEmpty().single { it.name == "cube.gcode" }
            graph.startPrintJobUseCase().execute(StartPrintJobUseCase.Params(file = file as FileReference.File, instanceId = "octolapse"))
        }
        fun awaitPlan(after: Int): State.SnapshotPlanPreview {
            app.waitFor("snapshot plan") { states.drop(after).any { it is State.Loading } && states.last() is State.SnapshotPlanPreview }
            return states.last() as State.SnapshotPlanPreview
        }

        startPrint()
        assertEquals(3, awaitPlan(0).layerCount)
        assertTrue(runBlocking { core.acceptSnapshotPlan() })
        assertEquals("Printing", printerState())

        runBlocking { graph.cancelPrintJobUseCase().execute(CancelPrintJobUseCase.Params(restoreTemperatures = false, instanceId = "octolapse")) }
        val seen = states.size
        startPrint()
        awaitPlan(seen)
        assertTrue(runBlocking { core.declineSnapshotPlan() })
        assertEquals("Operational", printerState())
        assertFalse(runBlocking { core.acceptSnapshotPlan() })
    }
}
