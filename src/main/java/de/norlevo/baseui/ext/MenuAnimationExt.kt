/*
 * Loads the Lottie animation for a MenuAnimation from raw resources and remembers it across
 * recompositions.
 */
package de.norlevo.baseui.ext

import androidx.compose.runtime.Composable
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.rememberLottieComposition
import de.norlevo.baseui.R
import de.norlevo.octoapp.menu.MenuAnimation

@Composable
fun MenuAnimation.rememberLottieComposition() = rememberLottieComposition(
    LottieCompositionSpec.RawRes(
        when (this) {
            // The when is exhaustive, so a new MenuAnimation entry needs its raw resource added
            // here.
            MenuAnimation.Materials -> R.raw.materials
        }
    )
)
