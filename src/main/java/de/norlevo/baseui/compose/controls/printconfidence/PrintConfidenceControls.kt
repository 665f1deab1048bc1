/*
 * Shows the current print confidence reading in a controls card and builds the state object that
 * drives it. rememberPrintConfidenceState collects a view model's confidence flow and returns a
 * PrintConfidenceControlsState that re-reads that value on every access. The card takes its
 * colour, icon, disclaimer and click target from that state, each picked by the reading's origin.
 */
package de.norlevo.baseui.compose.controls.printconfidence

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel
import de.norlevo.baseui.R
import de.norlevo.baseui.compose.controls.ControlsScaffold
import de.norlevo.baseui.compose.controls.EditState
import de.norlevo.baseui.compose.framework.helpers.collectAsStateWhileActive
import de.norlevo.baseui.compose.framework.locals.LocalOctoPrint
import de.norlevo.baseui.compose.theme.OctoAppTheme
import de.norlevo.baseui.ext.open
import de.norlevo.octoapp.sharedexternalapis.printconfidence.PrintConfidence

/**
 * The running print's confidence as its service judges it, on the service's colour with its
 * disclaimer; a tap opens the service's page. Hidden while there is none.
 */
@Composable
fun PrintConfidenceControls(state: PrintConfidenceControlsState, editState: EditState) {
    // Returns before ControlsScaffold, so the title and edit controls are absent too until there
    // is a reading.
    val confidence = state.current ?: return
    ControlsScaffold(title = stringResource(R.string.print_confidence___title), editState = editState, testTag = "print-confidence") {
        // Clicks are disabled when the origin has no page, and the handler reads the URL again at
        // click time.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(state.backgroundColorFor(confidence))
                .clickable(enabled = state.contentClickUrl != null) { state.contentClickUrl?.open() }
                .padding(OctoAppTheme.dimens.margin1),
            horizontalArrangement = Arrangement.spacedBy(OctoAppTheme.dimens.margin1),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The tint is left unspecified so the drawable keeps its own colours.
            Icon(painter = state.iconFor(confidence), contentDescription = null, tint = Color.Unspecified)
            Column {
                // A null description shows as empty text instead of removing the line.
                Text(text = confidence.description.orEmpty(), style = OctoAppTheme.typography.base, color = OctoAppTheme.colors.textColoredBackground)
                Text(text = state.disclaimerFor(confidence), style = OctoAppTheme.typography.labelSmall, color = OctoAppTheme.colors.textColoredBackground)
            }
        }
    }
}

@Composable
fun rememberPrintConfidenceState(): PrintConfidenceControlsState {
    val instanceId = LocalOctoPrint.current.id
    val factory = PrintConfidenceControlsViewModel.Factory(instanceId)
    // The factory id is passed as the key, so view models with different keys live side by side in
    // the same store.
    val viewModel = viewModel<PrintConfidenceControlsViewModel>(key = factory.id, factory = factory)
    // Starts as null, which keeps the card hidden until the first reading arrives.
    val current = viewModel.state.collectAsStateWhileActive(initial = null, key = "confidence")

    // Each getter reads current.value on access, so this object follows new readings without being
    // rebuilt. A read during composition subscribes that scope to changes.
    return object : PrintConfidenceControlsState {
        override val current: PrintConfidence?
            get() = current.value

        override val contentClickUrl: Uri?
            get() = when (current.value?.origin) {
                PrintConfidence.Origin.OctoEverywhere -> Uri.parse("https://octoeverywhere.com/gadget")
                PrintConfidence.Origin.Obico -> Uri.parse("https://app.obico.io/printers/")
                else -> null
            }

        // Picks the colour from the collected reading's origin, not from the confidence argument.
        // Both match when PrintConfidenceControls makes the call.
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

        // Obico always gets the same icon. OctoEverywhere's gadget icon is green for High, yellow
        // for Medium, and red for Low or Unknown. With no reading, ic_empty_16 is used.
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
