/*
 * Checks the print confidence shown while printing, once from OctoEverywhere on an OctoPrint
 * printer and once from Obico on a Moonraker printer. Every server starts while the test instance
 * is built, and the init block points the app at the OctoEverywhere and Obico servers through
 * system properties. tearDown closes every server and clears both properties. Linking goes through
 * each service's app portal: portalReturn reads the redirect the portal page answers with, and
 * that URL is handed to the matching success use case, as a browser returning to the app would.
 */
package de.norlevo.baseui.compose.controls.printconfidence

import de.norlevo.octoapp.base.data.models.BackendType
import de.norlevo.octoapp.base.usecase.HandleObicoAppPortalSuccessUseCase
import de.norlevo.octoapp.base.usecase.HandleOctoEverywhereAppPortalSuccessUseCase
import de.norlevo.octoapp.base.usecase.StartPrintJobUseCase
import de.norlevo.octoapp.engine.models.files.FileObject
import de.norlevo.octoapp.engine.models.files.FileOrigin
import de.norlevo.octoapp.engine.models.files.FileReference
import de.norlevo.octoapp.sharedcommon.http.framework.toUrl
import de.norlevo.octoapp.sharedcommon.utils.getString
import de.norlevo.octoapp.sharedexternalapis.printconfidence.PrintConfidence
import de.norlevo.testing.AppDriver
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.moonraker.MoonrakerStandIn
import stubs.obico.ObicoStandIn
import stubs.octoeverywhere.OctoEverywhereStandIn
import stubs.octoprint.OctoPrintStandIn

@RunWith(RobolectricTestRunner::class)
class PrintConfidenceTest {

    private val moonraker = MoonrakerStandIn(printSeconds = 120.0).start()
    private val octoEverywhere = OctoEverywhereStandIn().start()
    /**
     * Obico is given the Moonraker URL, which it then serves behind its tunnel.
     */
    private val obico = ObicoStandIn(moonraker.url).start()
    private val octoPrint = OctoPrintStandIn()
    private val octoPrintUrl = octoPrint.start()
    private val app = AppDriver()
    private val id = "confidence"

    init {
        System.setProperty("octoapp.octoEverywhereUrl", octoEverywhere.url)
        System.setProperty("octoapp.obicoUrl", obico.url)
    }

    @After
    fun tearDown() {
        app.close()
        moonraker.close()
        octoEverywhere.close()
        obico.close()
        octoPrint.stop()
        System.clearProperty("octoapp.octoEverywhereUrl")
        System.clearProperty("octoapp.obicoUrl")
    }

    /** The link the service's portal page at [page] sends the browser back to the app with. */
    private fun portalReturn(page: String) = (URL(page).openConnection() as HttpURLConnection).run {
        // Redirects are not followed, so the Location header, the app link the portal returns to,
        // can be read.
        instanceFollowRedirects = false
        getHeaderField("Location").toUrl()
    }

    /**
     * Builds a fresh view model straight from the factory rather than through a ViewModelStore.
     * Its state can hold null, which the Obico test skips.
     */
    private fun confidence() = PrintConfidenceControlsViewModel.Factory(id).create(PrintConfidenceControlsViewModel::class.java).state

    private fun startPrint() = runBlocking {
        // The file is G28 followed by 40 moves, G1 X1 Y20 through G1 X40 Y20, in the server's
        // gcodes folder.
        File(moonraker.root, "gcodes/cube.gcode").writeText("G28\n" + (1..40).joinToString("\n") { "G1 X$it Y20" })
        app.graph.startPrintJobUseCase().execute(StartPrintJobUseCase.Params(file = FileObject.File(path = "cube.gcode"), instanceId = id))
    }

    @Test
    fun `linked to OctoEverywhere the running print shows the Gadget's rating with its disclaimer, the idle printer none`() {
        val instanceId = app.signInToOctoPrint(octoPrint, octoPrintUrl).id
        // The returnUrl names this instance, so the link is made for it.
        val portal = "${octoEverywhere.url}/appportal/v1/?appid=app&returnUrl=app://remote-access/octoeverywhere/$instanceId"
        runBlocking { app.graph.handleOctoEverywhereAppPortalSuccessUseCase().execute(HandleOctoEverywhereAppPortalSuccessUseCase.Params(instanceId, portalReturn(portal))) }
        // The single link the portal made is given rating 2, which the test then expects to show
        // as "Likely failing".
        octoEverywhere.ratings[octoEverywhere.links.keys.single()] = 2

        File(octoPrint.folder, "cube.gcode").writeText("G1 X10 Y10\nG1 X20 Y20\n")
        runBlocking {
            // The file is taken from the printer's own file list so the start use case gets a
            // FileReference.File. single fails if cube.gcode is missing or listed twice.
            val file = app.graph.printerEngineProvider.printer(instanceId).filesApi.getAllFiles(FileOrigin.Gcode).files.children.orEmpty().single { it.name == "cube.gcode" }
            app.graph.startPrintJobUseCase().execute(StartPrintJobUseCase.Params(file = file as FileReference.File, instanceId = instanceId))
        }
        // The print start shows the Octolapse snapshot plan prompt, which must be accepted.
        app.clickText(getString("octolapse___snapshot_plan___accept"))
        app.waitFor("rating") { app.hasText("Likely failing") && app.hasText(getString("print_confidence_disclaimer_octoeverywhere")) }
        // The stand-in's print ends after 20 s
        app.waitFor("idle printer") { app.node("print-confidence") == null }
    }

    @Test
    fun `through the Obico tunnel a failure prediction of 0_8 is a low confidence`() {
        app.startControls(AppDriver.printer(id, moonraker.url, BackendType.Moonraker))
        val portal = "${obico.url}/tunnels/new/?success_redirect_url=app://remote-access/obico/$id"
        runBlocking { app.graph.handleObicoAppPortalSuccessUseCase().execute(HandleObicoAppPortalSuccessUseCase.Params(id, portalReturn(portal))) }
        // Exactly one tunnel exists after linking, and it reports a failure prediction of 0.8.
        obico.tunnels.values.single().prediction = 0.8f

        startPrint()
        // Waits up to 60 s for the first non-null confidence.
        val rated = runBlocking { withTimeout(60.seconds) { confidence().filterNotNull().first() } }
        assertEquals(PrintConfidence.Origin.Obico to PrintConfidence.Level.Low, rated.origin to rated.level)
        // A prediction of 0.8 is expected as a confidence of 0.2, its complement, within 0.001.
        assertEquals(0.2f, rated.confidence!!, 0.001f)
    }
}
