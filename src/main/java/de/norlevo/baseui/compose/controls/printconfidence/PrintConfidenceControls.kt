package de.norlevo.baseui.compose.controls.printconfidence

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel
import de.norlevo.baseui.R
import de.norlevo.baseui.compose.framework.helpers.collectAsStateWhileActive
import de.norlevo.baseui.compose.framework.locals.LocalOctoPrint
import de.norlevo.octoapp.sharedexternalapis.printconfidence.PrintConfidence

@Composable
fun rememberPrintConfidenceState(): PrintConfidenceControlsState {
    val instanceId = LocalOctoPrint.current.id
    val factory = PrintConfidenceControlsViewModel.Factory(instanceId)
    val viewModel = viewModel<PrintConfidenceControlsViewModel>(key = factory.id, factory = factory)
    // Null until the first confidence arrives; every member below has a fallback for that.
    val current = viewModel.state.collectAsStateWhileActive(initial = null, key = "confidence")

    return object : PrintConfidenceControlsState {
        override val current: PrintConfidence?
            get() = current.value

        // Depends only on the origin; with no value or another origin there is no link.
        override val contentClickUrl: Uri?
            get() = when (current.value?.origin) {
                PrintConfidence.Origin.OctoEverywhere -> Uri.parse("https://octoeverywhere.com/gadget")
                PrintConfidence.Origin.Obico -> Uri.parse("https://app.obico.io/printers/")
                else -> null
            }

        @Composable
        override fun backgroundColorFor(confidence: PrintConfidence) = when (current.value?.origin) {
            PrintConfidence.Origin.OctoEverywhere -> colorResource(R.color.octoeverywhere)
            PrintConfidence.Origin.Obico -> colorResource(R.color.obico)
            else -> Color.Transparent
        }

        @Composable
        override fun disclaimerFor(confidence: PrintConfidence) = when (current.value?.origin) {
            PrintConfidence.Origin.OctoEverywhere -> stringResource(R.string.print_confidence_disclaimer_octoeverywhere)
            else -> stringResource(R.string.print_confidence_disclaimer_obico)
        }

        @Composable
        override fun iconFor(confidence: PrintConfidence): Painter = current.value?.let { current ->
            when (current.level) {
                PrintConfidence.Level.High -> when (current.origin) {
                    PrintConfidence.Origin.OctoEverywhere -> painterResource(R.drawable.ic_gadget_green)
                    PrintConfidence.Origin.Obico -> painterResource(R.drawable.ic_obico_24px)
                }

                PrintConfidence.Level.Medium -> when (current.origin) {
                    PrintConfidence.Origin.OctoEverywhere -> painterResource(R.drawable.ic_gadget_yellow)
                    PrintConfidence.Origin.Obico -> painterResource(R.drawable.ic_obico_24px)
                }

                PrintConfidence.Level.Low, PrintConfidence.Level.Unknown -> when (current.origin) {
                    PrintConfidence.Origin.OctoEverywhere -> painterResource(R.drawable.ic_gadget_red)
                    PrintConfidence.Origin.Obico -> painterResource(R.drawable.ic_obico_24px)
                }
            }
        } ?: painterResource(R.drawable.ic_empty_16)
    }
}
