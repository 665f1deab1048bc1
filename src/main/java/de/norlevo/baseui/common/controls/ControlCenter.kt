package de.norlevo.baseui.common.controls

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import de.norlevo.baseui.compose.theme.OctoAppTheme
import de.norlevo.octoapp.base.di.SharedBaseInjector

/**
 * The control center beside the controls, brought in by a horizontal swipe.
 */
interface ControlCenter {
    fun show()
    fun dismiss()
}

/**
 * The control center's content: the saved printers, a tap switches to one (quick switch).
 */
@Composable
fun ControlCenter() {
    val repository = SharedBaseInjector.get().printerConfigRepository
    val printers by remember { repository.allInstanceInformationFlow() }.collectAsState(emptyMap())
    val controlCenter = LocalControlCenter.current
    Column(verticalArrangement = Arrangement.spacedBy(OctoAppTheme.dimens.margin1), horizontalAlignment = Alignment.CenterHorizontally) {
        printers.values.sorted().forEach { printer ->
            Text(
                text = printer.label,
                style = OctoAppTheme.typography.title,
                modifier = Modifier
                    .clickable {
                        repository.setActive(printer, "control-center")
                        controlCenter?.dismiss()
                    }
                    .padding(OctoAppTheme.dimens.margin2),
            )
        }
    }
}
