package de.norlevo.baseui.compose.framework.helpers

import android.graphics.Rect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.fragment.app.Fragment
import de.norlevo.baseui.compose.framework.locals.WithOctoPrint
import de.norlevo.octoapp.base.data.models.PrinterConfigurationV3
import de.norlevo.octoapp.base.di.SharedBaseInjector

/**
 * The configuration of the printer with the given id (the active one for null), updated as it
 * changes.
 */
@Composable
fun rememberPrinterConfig(instanceId: String?): State<PrinterConfigurationV3?> {
    val repository = SharedBaseInjector.get().printerConfigRepository
    return remember(instanceId) { repository.instanceInformationFlow(instanceId) }.collectAsState(
        initial = remember(instanceId) { instanceId?.let { repository.get(it) } ?: repository.getActiveInstanceSnapshot() }
    )
}

/**
 * Compose content of a fragment about one printer (the active one for a null id).
 */
fun ComposeContent(
    fragment: Fragment,
    instanceId: String?,
    insets: State<Rect> = staticStateOf(Rect()),
    block: @Composable () -> Unit,
) = ComposeContentWithoutOctoPrint(fragment, insets) {
    WithOctoPrint(instanceId = instanceId) {
        block()
    }
}
