/*
 * Holds composable lambdas for the controls screen as single shared instances: a bare control
 * center, an animated banner body keyed by connection type plus muted and collapsed flags, and a
 * preview-style setup. The setup lambda starts with no connection type, picks a random one once
 * after first composition, supplies a 40-pixel top inset, and passes ControlsScreen a state object
 * that reads the remembered selection, with a placeholder text as content.
 */
package de.norlevo.baseui.common.controls

import android.graphics.Rect
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import de.norlevo.baseui.compose.framework.locals.LocalOctoAppInsets
import de.norlevo.baseui.compose.framework.locals.LocalOctoPrint
import de.norlevo.baseui.compose.framework.modifiers.octoAppInsetsPadding
import de.norlevo.baseui.compose.theme.OctoAppTheme
import de.norlevo.octoapp.sharedcommon.http.ConnectionType

internal object `ComposableSingletons$ControlsScreenKt` {
  internal val `lambda$88857574`: @Composable () -> Unit = {
    ControlCenter()
  }

  /**
   * The Triple is destructured by position, so its order must stay connection type, muted,
   * collapsed; swapping the two Booleans would invert which flag hides everything.
   */
  internal val `lambda$1970139850`: @Composable AnimatedContentScope.(Triple<ConnectionType, Boolean, Boolean>) -> Unit = { (connectionType, muted, collapsed) ->
    // Nothing is shown at all while muted, only the empty inset box while collapsed
    if (!muted) {
      Box(modifier = Modifier.octoAppInsetsPadding(true)) {
        if (!collapsed) {
          Row(
            modifier = Modifier.padding(OctoAppTheme.dimens.margin12).fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(OctoAppTheme.dimens.margin01, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
          ) {
            Decoration(connectionType)
            Text(
              text = getText(connectionType),
              color = OctoAppTheme.colors.textColoredBackground,
              style = OctoAppTheme.typography.label,
            )
          }
        }
      }
    }
  }

  internal val `lambda$1313467547`: @Composable () -> Unit = {
    Text(text = "Content", modifier = Modifier.fillMaxSize())
  }

  internal val `lambda$1459837834`: @Composable () -> Unit = {
    var selectedConnectionType by remember { mutableStateOf<ConnectionType?>(null) }
    val octoPrint = LocalOctoPrint.current
    LaunchedEffect(Unit) {
      // Keyed on Unit, this runs only once per composition lifetime, so the first frame sees a
      // null connection type before the random pick lands.
      selectedConnectionType = ConnectionType.entries.random()
    }
    CompositionLocalProvider(
      LocalOctoAppInsets provides Rect(0, 40, 0, 0),
    ) {
      ControlsScreen(
        state = object : ControlsScreenState {
          // The printer is read from the composition local once, when this lambda composes.
          override val printer = octoPrint
          // A getter rather than a stored value, so each read returns the current selection
          // instead of the initial null.
          override val connectionType get() = selectedConnectionType
        },
        content = `lambda$1313467547`,
      )
    }
  }
}
