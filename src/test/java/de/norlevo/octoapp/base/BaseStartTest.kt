/*
 * Robolectric tests of the shared dependency graph that SharedBaseInjector.get() returns. They
 * check that the graph's members exist and are wired to one another. They check that
 * OctoPreferencesMigration carries values from the default SharedPreferences into the graph's
 * preferences. They also check how the printer configuration repository tracks the active printer
 * through setActive, remove, exportRaw and importRaw. Every test works on that one graph, so saved
 * printers and preferences are the graph's state, not the test's.
 */
package de.norlevo.octoapp.base

import android.content.Context
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import de.norlevo.octoapp.base.data.models.AppTheme
import de.norlevo.octoapp.base.data.models.PrinterConfigurationV3
import de.norlevo.octoapp.base.di.BaseInjector
import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.base.migrations.OctoPreferencesMigration
import de.norlevo.octoapp.sharedcommon.http.framework.toUrl
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BaseStartTest {

    /**
     * Robolectric's application context, used both for the default SharedPreferences and for
     * constructing the migration.
     */
    private val context = ApplicationProvider.getApplicationContext<Context>()

    private fun printer(id: String) = PrinterConfigurationV3(id = id, webUrl = "http://$id.local".toUrl(), apiKey = "key-$id")

    @Test
    fun `the start builds the shared graph`() {
        // Each property read below must give a non-null member, or the loop's assertNotNull fails
        // naming no member.
        val graph = SharedBaseInjector.get()
        listOf(
            graph.preferences, graph.printerConfigRepository, graph.printerEngineProvider, graph.sensitiveDataMask, graph.cachedDns,
            graph.keyStoreProvider, graph.controlsPreferencesRepository, graph.pinnedMenuItemRepository, graph.serialCommunicationLogsRepository,
            graph.fileListRepository, graph.gcodeFileRepository, graph.localGcodeFileDataSource, graph.remoteGcodeFileDataSource,
            graph.gcodeHistoryRepository, graph.extrusionHistoryRepository, graph.temperatureDataRepository, graph.timelapseRepository,
            graph.tutorialsRepository,
        ).forEach { assertNotNull(it) }
        // assertSame, not assertEquals: the engine provider must hold the very repository instance
        // the graph exposes, so configurations saved through one are seen by the other.
        assertSame(graph.printerConfigRepository, graph.printerEngineProvider.printerConfigurationRepository)
        // The Dagger graph hands on the shared graph's members
        assertSame(graph.printerConfigRepository, BaseInjector.get().octoPrintRepository())
        // Only checks that the Dagger component can build this use case and its dependencies.
        assertNotNull(BaseInjector.get().testPrinterNetworkStackUseCase())
    }

    @Test
    fun `legacy preferences move to the settings under their keys`() {
        // commit = true writes synchronously, so the migration below reads these values instead of
        // racing an asynchronous apply.
        PreferenceManager.getDefaultSharedPreferences(context).edit(commit = true) {
            putString("app_theme", "DARK")
            putStringSet("auto_lights", setOf("light-1", "light-2"))
            putBoolean("keep_screen_on", false)
            putInt("media_cache_size", 1234)
            putString("active_instance_id", "b")
        }
        // Runs once over the values just written. The checks then read them back through the
        // shared graph, not through SharedPreferences.
        OctoPreferencesMigration(context).migrate()

        val preferences = SharedBaseInjector.get().preferences
        assertEquals(AppTheme.DARK, preferences.appTheme)
        assertEquals(setOf("light-1", "light-2"), preferences.automaticLights)
        assertFalse(preferences.isKeepScreenOnDuringPrint)
        assertEquals(1234L, preferences.mediaCacheSize)
        assertEquals("b", preferences.activeInstanceId)
        // Moving a value also deletes its legacy key. Only auto_lights is checked for this.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).contains("auto_lights"))
    }

    @Test
    fun `the active printer is the saved one named active, none after it is removed`() = runBlocking {
        val repository = SharedBaseInjector.get().printerConfigRepository
        // setActive saves the printer and makes it active. The second call makes "b" active while
        // "a" stays saved.
        repository.setActive(printer("a"), "test")
        repository.setActive(printer("b"), "test")
        // Without an id the flow follows the active printer. With an id it looks up that saved
        // printer whether active or not.
        assertEquals("b", repository.instanceInformationFlow().first()?.id)
        assertEquals("a", repository.instanceInformationFlow("a").first()?.id)

        // Removing the active printer leaves no printer active; "a" is not promoted in its place.
        repository.remove("b")
        assertNull(repository.getActiveInstanceSnapshot())
        assertNull(repository.instanceInformationFlow().first())

        // Taken after "b" is gone, so the export holds only "a". Importing it back after removing
        // "a" restores its key but leaves no printer active.
        val exported = repository.exportRaw()
        repository.remove("a")
        repository.importRaw(exported)
        assertEquals(listOf("key-a"), repository.getAll().map { it.apiKey })
        assertNull(repository.getActiveInstanceSnapshot())
    }
}
