/*
 * Robolectric test of companion registration through AppDriver and an OctoPrintStandIn reporting
 * companion version 2.1.0. Activating a printer and updating its capabilities should ask
 * OctoPushMessaging for a push token. With no token nothing is registered. Once a token is
 * stubbed, the next activation registers that token with the printer's instanceId.
 * OctoPushMessaging is mocked per test and unmocked in tearDown.
 */
package de.norlevo.octoapp.base.usecase

import de.norlevo.octoapp.base.OctoPushMessaging
import de.norlevo.octoapp.base.data.models.BackendType
import de.norlevo.testing.AppDriver
import io.mockk.coEvery
import io.mockk.coVerify
import io.mockk.mockkObject
import io.mockk.unmockkObject
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.octoprint.OctoPrintStandIn

@RunWith(RobolectricTestRunner::class)
class CompanionRegistrationTest {

    /**
     * The companion version is set before start, so the server reports the plugin from its first
     * answer.
     */
    private val octoPrint = OctoPrintStandIn().apply { companionVersion = "2.1.0" }
    private val url = octoPrint.start()
    private val app = AppDriver()

    @After
    fun tearDown() {
        app.close()
        octoPrint.stop()
        // Undoes mockkObject so later tests call the real OctoPushMessaging.
        unmockkObject(OctoPushMessaging)
    }

    /** Makes [id], a printer on the stand-in, the active one, with the plugins its settings list. */
    private fun activate(id: String) {
        app.graph.printerConfigRepository.setActive(AppDriver.printer(id, url, BackendType.OctoPrint, octoPrint.apiKey), "test")
        // Capabilities are updated synchronously so the plugins listed by the server's settings
        // are known before registration is checked.
        runBlocking { app.graph.updateInstanceCapabilitiesUseCase().execute(UpdateInstanceCapabilitiesUseCase.Params(id)) }
    }

    @Test
    fun `activating a printer with the companion plugin registers this device with its push token, nothing without a token`() {
        // Firebase messaging's service is absent: no token
        mockkObject(OctoPushMessaging)
        app.start()
        activate("without-token")
        // coVerify throws until the call has happened; runCatching turns that into false so
        // waitFor keeps retrying.
        app.waitFor("token asked for") { runCatching { coVerify(exactly = 1) { OctoPushMessaging.getPushToken() } }.isSuccess }

        // From here on the token is stubbed, so only the second activation can register.
        coEvery { OctoPushMessaging.getPushToken() } returns "push-token"
        activate("with-token")
        app.waitFor("registration") { octoPrint.companionRegistrations.isNotEmpty() }
        // single() requires exactly one registration, which also shows that the tokenless
        // activation registered nothing.
        val (token, registration) = octoPrint.companionRegistrations.entries.single()
        assertEquals("push-token", token)
        assertEquals("with-token", registration["instanceId"]?.jsonPrimitive?.content)
    }
}
