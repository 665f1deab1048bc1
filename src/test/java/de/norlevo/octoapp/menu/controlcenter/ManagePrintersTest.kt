/*
 * Drives the app's control center through AppDriver with two Moonraker printers that share one
 * MoonrakerStandIn server. startWithTwoPrinters saves Beta as active and then opens the controls
 * of Alpha. Helpers enter menu values and read the list order from each edit button's top
 * position. Premium is bought through TestStore, and tearDown resets it along with closing the
 * driver and server. The first test walks the manage menu through editing a URL, sorting, deleting
 * and adding; the second renames a printer.
 */
package de.norlevo.octoapp.menu.controlcenter

import androidx.compose.ui.semantics.SemanticsActions
import de.norlevo.octoapp.R
import de.norlevo.octoapp.base.data.models.AppSettings
import de.norlevo.octoapp.base.data.models.BackendType
import de.norlevo.octoapp.base.data.models.ControlCenterSettings
import de.norlevo.octoapp.sharedcommon.utils.getString
import de.norlevo.testing.AppDriver
import de.norlevo.testing.AppDriver.Companion.act
import de.norlevo.testing.AppDriver.Companion.all
import de.norlevo.testing.TestStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.moonraker.MoonrakerStandIn

@RunWith(RobolectricTestRunner::class)
class ManagePrintersTest {

    private val app = AppDriver()
    private val standIn = MoonrakerStandIn().start()
    /**
     * A getter, so each access goes through the current app graph.
     */
    private val repository get() = app.graph.printerConfigRepository

    @After
    fun tearDown() {
        app.close()
        standIn.close()
        TestStore.reset()
    }

    /** Alpha, active, and Beta, signed in after it, on the controls of Alpha. */
    private fun startWithTwoPrinters() {
        // lastUsed orders the printers: Beta at 2 is more recent than Alpha at 1.
        fun printer(id: String, name: String, lastUsed: Long) =
            AppDriver.printer(id, standIn.url, BackendType.Moonraker).copy(appSettings = AppSettings(printerNameOverride = name), lastUsed = lastUsed)
        repository.setActive(printer("beta", "Beta", lastUsed = 2), "test")
        app.startControls(printer("alpha", "Alpha", lastUsed = 1))
    }

    /**
     * Opens a menu item, types into its input and confirms with the set-value button.
     */
    private fun input(item: String, value: String) {
        app.click("menu-item:$item")
        app.type("menu-input", value)
        app.clickText(getString("menu___set_value"))
    }

    /** The printers' ids as the control center lists them, top to bottom. */
    private fun controlCenterOrder(): List<String> {
        app.openControlCenter()
        // Sorting by each edit button's top bound gives the on-screen order; for example, alpha
        // above beta yields [alpha, beta].
        return listOf("alpha", "beta").sortedBy { app.await("control-center-edit:$it").boundsInWindow.top }
    }

    private fun showManageMenu() {
        app.openControlCenter()
        app.click("control-center-manage")
    }

    @Test
    fun `unpaid there is no control center, bought its menu edits a URL, sorts, deletes and adds printers`() {
        startWithTwoPrinters()
        app.openControlCenter()
        // Without premium the manage entry is absent.
        assertNull(app.node("control-center-manage"))

        TestStore.buyPremium()
        app.idle() // the swipe is taken from the next frame on
        assertEquals(listOf("alpha", "beta"), controlCenterOrder())
        app.click("control-center-manage")
        // An empty URL must be refused with the enter-a-value error while the input stays open for
        // the next value.
        input("switch-beta", "")
        app.waitFor("empty URL refused") { app.hasText(getString("error_please_enter_a_value")) }
        app.type("menu-input", "http://beta.local")
        app.clickText(getString("menu___set_value"))
        app.waitFor("Beta's URL") { repository["beta"]?.webUrl?.host == "beta.local" }

        app.click("menu-item:sort-instances")
        // The sort item must switch the stored sort to LastUsed, which puts Beta, used at 2, ahead
        // of Alpha.
        app.waitFor("sorted by use") { app.graph.preferences.controlCenterSettings.sortBy == ControlCenterSettings.SortBy.LastUsed }
        app.closeMainMenu()
        assertEquals(listOf("beta", "alpha"), controlCenterOrder())

        app.click("control-center-manage")
        val beta = app.await("menu-item:switch-beta")
        // The first clickable node below Beta's item itself is clicked; the confirmation that
        // follows names Beta.
        beta.all().drop(1).first { SemanticsActions.OnClick in it.config }.act(SemanticsActions.OnClick) { it() }
        app.clickText(getString("sign_in___discovery___delete_printer_confirmation", "Beta"))
        app.waitFor("Beta deleted") { repository["beta"] == null }
        // Deleting Beta, the active printer, leaves Alpha active.
        assertEquals("alpha", repository.getActiveInstanceSnapshot()?.id)

        showManageMenu()
        app.click("menu-item:add-instance")
        // Adding a printer navigates to the sign-in fragment.
        app.waitFor("sign-in") { app.host.navController.currentDestination?.id == R.id.signInFragment }
    }

    @Test
    fun `the printer's edit menu renames it`() {
        TestStore.buyPremium()
        startWithTwoPrinters()
        app.openControlCenter()
        app.click("control-center-edit:alpha")
        // Entering a new name through the name item updates the stored label.
        input("name-alpha", "Gamma")
        app.waitFor("renamed") { repository["alpha"]?.label == "Gamma" }
    }
}
