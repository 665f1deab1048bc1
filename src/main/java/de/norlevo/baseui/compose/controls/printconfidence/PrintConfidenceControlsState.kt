package de.norlevo.baseui.compose.controls.printconfidence

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import de.norlevo.octoapp.sharedexternalapis.printconfidence.PrintConfidence

/**
 * The print confidence of the running print and how it is shown: the service's colour, disclaimer
 * and icon, and the service's page opened by a tap.
 */
interface PrintConfidenceControlsState {
    val current: PrintConfidence?
    val contentClickUrl: Uri?

    @Composable
    fun backgroundColorFor(confidence: PrintConfidence): Color

    @Composable
    fun disclaimerFor(confidence: PrintConfidence): String

    @Composable
    fun iconFor(confidence: PrintConfidence): Painter
}
