package de.norlevo.octoapp.menu.controlcenter

import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.engine.models.settings.WebcamSettings
import de.norlevo.octoapp.menu.MenuItem
import de.norlevo.octoapp.menu.SimpleMenu
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.parcelize.Parcelize

/**
 * The menu of one printer, opened from its entry in the control center: its name and the
 * settings of its active webcam, as saved with the printer.
 */
@Parcelize
class EditPrinterMenu(private val instanceId: String) : SimpleMenu {
    override val id get() = "edit-printer"
    override val title get() = SharedBaseInjector.get().printerConfigRepository[instanceId]?.label.orEmpty()

    override suspend fun getMenuItems(): List<MenuItem> {
        val config = SharedBaseInjector.get().printerConfigRepository[instanceId]
        val webcams = config?.settings?.webcam?.webcams.orEmpty()
        val webcam = webcams.getOrNull(config?.appSettings?.activeWebcamIndex ?: 0) ?: webcams.firstOrNull()
            ?: return listOf(EditNameMenuItem(instanceId, order = 0))
        return listOf(
            EditNameMenuItem(instanceId, order = 0),
            WebcamNameMenuItem(instanceId, webcam.id),
            WebcamTypeMenuItem(instanceId, webcam.id),
            WebcamStreamUrlMenuItem(instanceId, webcam.id),
            WebcamSnapshotUrlMenuItem(instanceId, webcam.id),
            WebcamRotate90MenuItem(instanceId, webcam.id),
            WebcamFlipVMenuItem(instanceId, webcam.id),
        )
    }
}

/**
 * The saved printers, which the control center's menus edit.
 */
internal val repository get() = SharedBaseInjector.get().printerConfigRepository

/**
 * The saved settings of the printer's webcam [webcamName] (its id, which a rename keeps); null
 * while the printer has none by it.
 */
internal fun webcamFlow(instanceId: String, webcamName: String): Flow<WebcamSettings.Webcam?> =
    SharedBaseInjector.get().printerConfigRepository.instanceInformationFlow(instanceId)
        .map { config -> config?.settings?.webcam?.webcams?.firstOrNull { it.id == webcamName } }
        .distinctUntilChanged()

/**
 * Changes the saved settings of the printer's webcam [webcamName]; the webcam control follows.
 */
internal fun updateWebcam(instanceId: String, webcamName: String, block: (WebcamSettings.Webcam) -> WebcamSettings.Webcam) {
    SharedBaseInjector.get().printerConfigRepository.update(instanceId) { config ->
        val settings = config.settings ?: return@update config
        val webcams = settings.webcam.webcams.map { if (it.id == webcamName) block(it) else it }
        config.copy(settings = settings.copy(webcam = settings.webcam.copy(webcams = webcams)))
    }
}
