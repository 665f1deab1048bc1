package de.norlevo.baseui.compose.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavController
import de.norlevo.baseui.OctoActivity


/**
 * The activity hosting the composition; null in previews.
 */
val LocalOctoActivity = staticCompositionLocalOf<OctoActivity?> { null }

/**
 * The fragment manager of the hosting fragment; null in previews.
 */
val LocalFragmentManager = staticCompositionLocalOf<(() -> FragmentManager)?> { null }

/**
 * The nav controller of the screen's own NavHost, handed out as a function so it is resolved when used.
 */
val LocalNavController = compositionLocalOf<() -> NavController> { { throw IllegalStateException("No NavController provided") } }

object OctoAppTheme {
    val colors: OctoAppColors get() = OctoAppColorsDefault
    val dimens: OctoAppDimensions get() = OctoAppDimensionsDefault
    val typography: OctoAppTypography get() = OctoAppTypographyDefault
    val isDarkMode: Boolean @Composable get() = isSystemInDarkTheme()

    @Composable
    fun isPreview() = LocalInspectionMode.current

    /**
     * True when the app runs under a Compose UI test, which drives the screens like a screen reader.
     */
    fun isUiTest() = try {
        Class.forName("androidx.compose.ui.test.junit4.ComposeTestRule")
        true
    } catch (e: ClassNotFoundException) {
        false
    }
}

@Composable
fun OctoAppTheme(
    viewModelStoreOwner: ViewModelStoreOwner? = null,
    activity: OctoActivity? = null,
    fragmentManager: (() -> FragmentManager)? = null,
    content: @Composable () -> Unit,
) {
    val colors = OctoAppTheme.colors
    val scheme = if (isSystemInDarkTheme()) darkColorScheme(primary = colors.accent) else lightColorScheme(primary = colors.accent)
    MaterialTheme(colorScheme = scheme.copy(background = colors.windowBackground, surface = colors.windowBackground)) {
        CompositionLocalProvider(
            LocalOctoActivity provides activity,
            LocalFragmentManager provides fragmentManager,
        ) {
            if (viewModelStoreOwner != null) {
                CompositionLocalProvider(LocalViewModelStoreOwner provides viewModelStoreOwner, content = content)
            } else {
                content()
            }
        }
    }
}

@Composable
fun OctoAppThemeForPreview(content: @Composable () -> Unit) = OctoAppTheme(content = content)
