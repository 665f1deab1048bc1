package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.base.data.models.BackendType
import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.base.usecase.CancelPrintJobUseCase
import de.norlevo.octoapp.base.usecase.StartPrintJobUseCase
import de.norlevo.octoapp.engine.models.files.FileOrigin
import de.norlevo.octoapp.engine.models.files.FileReference
import de.norlevo.octoapp.sharedcommon.utils.getString
import de.norlevo.testing.AppDriver
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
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

    @After
    fun tearDown() {
        app.close()
        standIn.stop()
    }

    private fun printerState() = (URL("$url/api/job").openConnection() as HttpURLConnection).run {
        setRequestProperty("X-Api-Key", standIn.apiKey)
        Json.parseToJsonElement(inputStream.reader().readText()).jsonObject["state"]!!.jsonPrimitive.content
    }

    @Test
    fun `a starting print shows Octolapse analysing the file, then its plan by layer over the controls, accepted the print runs, declined the printer stays operational`() {
        File(standIn.folder, "cube.gcode").writeText((1..3).joinToString("\n") { ";LAYER_CHANGE\nG1 Z${it * 0.2}\nG1 X10 Y10 E${it}\nG1 X20 Y20 E${it + 0.5}" })
        val id = app.signInToOctoPrint(standIn, url).id
        fun startPrint() = runBlocking {
            val file = graph.printerEngineProvider.printer(id).filesApi.getAllFiles(FileOrigin.Gcode).files.children.orEmpty().single { it.name == "cube.gcode" }
            graph.startPrintJobUseCase().execute(StartPrintJobUseCase.Params(file = file as FileReference.File, instanceId = id))
        }

        startPrint()
        app.waitFor("analysing") { app.hasText(getString("octolapse___snapshot_plan___title_analyzing")) }
        app.waitFor("plan") { app.node("octolapse-plan") != null && app.hasText("Layer 1 of 3") }
        app.clickText(getString("octolapse___snapshot_plan___accept"))
        app.waitFor("print") { printerState() == "Printing" && app.node("octolapse-plan") == null }

        runBlocking { graph.cancelPrintJobUseCase().execute(CancelPrintJobUseCase.Params(restoreTemperatures = false, instanceId = id)) }
        startPrint()
        app.await("octolapse-plan")
        app.clickText(getString("octolapse___snapshot_plan___decline"))
        app.waitFor("operational") { printerState() == "Operational" && app.node("octolapse-plan") == null }
    }
}
