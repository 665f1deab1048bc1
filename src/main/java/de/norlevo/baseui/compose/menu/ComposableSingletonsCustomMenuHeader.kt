package de.norlevo.baseui.compose.menu

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

import de.norlevo.baseui.compose.framework.components.OctoBottomSheetDragHandle
import de.norlevo.baseui.compose.framework.helpers.asAnnotatedString
import de.norlevo.baseui.compose.framework.helpers.staticStateOf
import de.norlevo.baseui.compose.theme.OctoAppTheme
import de.norlevo.octoapp.base.data.models.PurchaseOffers
import de.norlevo.octoapp.base.ext.toHtml

// Shared composable lambdas of the custom menu header and its previews
@Suppress("FunctionName")
object `ComposableSingletons$CustomMenuHeaderKt` {
    // Banner text, only shown when not blank
    internal val `lambda$881624722`: @Composable AnimatedContentScope.(String?) -> Unit = { text ->
        if (!text.isNullOrBlank()) {
            // Converted through toHtml so markup such as the bold tag in the banner preview is
            // styled rather than shown as text.
            Text(
                text = text.toHtml().asAnnotatedString(),
                modifier = Modifier.fillMaxWidth(),
                color = OctoAppTheme.colors.darkText,
                textAlign = TextAlign.Center,
                style = OctoAppTheme.typography.base,
            )
        }
    }

    /**
     * Drag handle passed as the last argument of the banner preview.
     */
    internal val `lambda$_833482261`: @Composable () -> Unit = {
        OctoBottomSheetDragHandle()
    }

    /**
     * Preview with the default config, where copy replaces only the CTA and banner texts and keeps
     * every other field.
     */
    internal val `lambda$554754721`: @Composable () -> Unit = {
        MainMenuHeader(
            previewHost,
            PurchaseOffers.default.activeConfig.copy(
                texts = PurchaseOffers.default.activeConfig.texts.copy(
                    launchPurchaseScreenCta = "Some text",
                    highlightBanner = "This is a banner with <b>HTML</b>",
                ),
            ),
            staticStateOf(false),
            staticStateOf(true),
            `lambda$_833482261`,
        )
    }

    internal val `lambda$_1839189916`: @Composable () -> Unit = {
        OctoBottomSheetDragHandle()
    }

    /**
     * Default config unchanged, with a drag handle supplied.
     */
    internal val `lambda$_847131538`: @Composable () -> Unit = {
        MainMenuHeader(
            previewHost,
            PurchaseOffers.default.activeConfig,
            staticStateOf(false),
            staticStateOf(true),
            `lambda$_1839189916`,
        )
    }

    /**
     * Both flags false and no drag handle argument.
     */
    internal val `lambda$713047640`: @Composable () -> Unit = {
        MainMenuHeader(
            previewHost,
            PurchaseOffers.default.activeConfig,
            staticStateOf(false),
            staticStateOf(false),
        )
    }

    /**
     * Same as the previous preview but with the first flag true.
     */
    internal val `lambda$1557819597`: @Composable () -> Unit = {
        MainMenuHeader(
            previewHost,
            PurchaseOffers.default.activeConfig,
            staticStateOf(true),
            staticStateOf(false),
        )
    }

    internal val `lambda$1250185938`: @Composable () -> Unit = {
        NotificationStatus(true, true)
    }

    /**
     * Covers the null second argument next to its true and false cases.
     */
    internal val `lambda$_207178495`: @Composable () -> Unit = {
        NotificationStatus(true, null)
    }

    internal val `lambda$_956122506`: @Composable () -> Unit = {
        NotificationStatus(true, false)
    }

    internal val `lambda$2108910226`: @Composable () -> Unit = {
        NotificationStatus(false, true)
    }
}
