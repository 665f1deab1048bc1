package de.norlevo.baseui.compose.framework.locals

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import de.norlevo.baseui.compose.framework.helpers.rememberPrinterConfig
import de.norlevo.octoapp.base.data.models.PrinterConfigurationV3

/**
 * The printer the composition is about.
 */
val LocalOctoPrint = staticCompositionLocalOf<PrinterConfigurationV3> { throw IllegalStateException("No printer provided") }

/**
 * Provides the printer with the given id, or the active one for null, as LocalOctoPrint. Shows
 * nothing while there is no such printer.
 */
@Composable
fun WithOctoPrint(instanceId: String?, content: @Composable () -> Unit) {
    val config = rememberPrinterConfig(instanceId).value ?: return
    CompositionLocalProvider(LocalOctoPrint provides config, content = content)
}
