/*
 * Renders one of several menu header variants, chosen by a string key passed to CustomMenuHeader:
 * a main menu header with a premium banner and navigation buttons, a notification status
 * checklist, a strip of colour dots for a power device, or a QR code. Each variant takes an
 * optional topDecoration composable and invokes it near the top of its own layout. The RGBW view
 * and the sale banner start coroutines in LaunchedEffect that write remembered state, and
 * Crossfade or AnimatedContent animate each change. MainMenuHeader reads its purchase config and
 * billing flows through default parameters, so previews can pass fixed states instead.
 */
package de.norlevo.baseui.compose.menu

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import de.norlevo.baseui.R
import de.norlevo.baseui.compose.framework.helpers.thenIf
import de.norlevo.baseui.compose.framework.locals.LocalOctoPrint
import de.norlevo.baseui.compose.theme.OctoAppTheme
import de.norlevo.baseui.compose.theme.OctoAppThemeForPreview
import de.norlevo.octoapp.base.OctoConfigField
import de.norlevo.octoapp.base.billing.BillingManager
import de.norlevo.octoapp.base.data.models.PurchaseOffers
import de.norlevo.octoapp.base.di.BaseInjector
import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.base.ext.collectSaveWithRetry
import de.norlevo.octoapp.base.usecase.GetPowerDevicesUseCase
import de.norlevo.octoapp.engine.models.power.PowerDevice
import de.norlevo.octoapp.engine.models.system.SystemInfo
import de.norlevo.octoapp.engine.models.system.label
import de.norlevo.octoapp.menu.MenuHost
import de.norlevo.octoapp.menu.MenuItemStyle
import io.github.aakira.napier.Napier
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.time.Duration.Companion.seconds

/**
 * Dispatches on the key's prefix, and the first matching branch wins; a key matching none of the
 * four prefixes renders nothing. For the QR case the prefix is stripped and the remainder is
 * encoded, so "export_settings_qr:abc" encodes "abc". RgbwView receives the whole key and extracts
 * the device part itself.
 */
@Composable
fun CustomMenuHeader(customMenuHeaderType: String, menuHost: MenuHost, topDecoration: @Composable (() -> Unit)? = null) {
    when {
        customMenuHeaderType.startsWith("mainMenu") -> MainMenuHeader(menuHost, topDecoration = topDecoration)
        customMenuHeaderType.startsWith("notificationStatus") -> NotificationStatus(topDecoration = topDecoration)
        customMenuHeaderType.startsWith("powerDeviceRgbw") -> RgbwView(customMenuHeaderType, topDecoration)
        customMenuHeaderType.startsWith("export_settings_qr:") -> QrCodeHeader(url = customMenuHeaderType.removePrefix("export_settings_qr:"), topDecoration = topDecoration)
    }
}

/**
 * The defaults are evaluated during composition. hasPlugin is true only when the settings chain
 * reports the companion plugin installed, and any null along that chain yields false.
 * hasPermission is null below Android 13, because POST_NOTIFICATIONS is a runtime permission only
 * from that level on.
 */
@Composable
private fun NotificationStatus(
    hasPlugin: Boolean = LocalOctoPrint.current.settings?.plugins?.octoAppCompanion?.installed == true,
    hasPermission: Boolean? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        LocalContext.current.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
    } else {
        null
    },
    topDecoration: @Composable (() -> Unit)? = null,
) = Column(
    modifier = Modifier
        .fillMaxWidth()
        .padding(horizontal = OctoAppTheme.dimens.margin2)
        .padding(top = OctoAppTheme.dimens.margin2),
    verticalArrangement = Arrangement.spacedBy(OctoAppTheme.dimens.margin1),
    horizontalAlignment = Alignment.CenterHorizontally
) {
    topDecoration?.invoke()
    // A null permission means no runtime check applies, so the permission row is hidden rather
    // than shown as missing.
    if (hasPermission != null) {
        NotificationStatusItem(
            text = stringResource(if (hasPermission) R.string.print_notifications_menu___has_permission else R.string.print_notifications_menu___missing_permission),
            checked = hasPermission
        )
    }
    // The plugin row is always shown. A missing plugin passes null instead of false, so it gets
    // the orange warning icon rather than the red cross, in line with the "optional" wording.
    NotificationStatusItem(
        text = stringResource(if (hasPlugin) R.string.print_notifications_menu___has_plugin else R.string.print_notifications_menu___missing_plugin_optional),
        checked = if (hasPlugin) true else null
    )
}

/**
 * Maps the three-state flag to icon and circle colour: true gives a green check, false a red
 * cross, null an orange warning.
 */
@Composable
@Suppress("MagicNumber")
private fun NotificationStatusItem(text: String, checked: Boolean?) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(OctoAppTheme.dimens.margin01),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            painter = painterResource(
                when (checked) {
                    true -> R.drawable.ic_round_check_24
                    false -> R.drawable.ic_round_close_24
                    null -> R.drawable.ic_round_warning_amber_24
                }
            ),
            contentDescription = null,
            modifier = Modifier
                .size(20.dp)
                .background(
                    color = when (checked) {
                        true -> OctoAppTheme.colors.green
                        false -> OctoAppTheme.colors.red
                        null -> OctoAppTheme.colors.orange
                    },
                    shape = CircleShape
                )
                .padding(1.dp)
                .thenIf(checked == null) { padding(bottom = 1.dp) },
            tint = OctoAppTheme.colors.white
        )
        Text(
            text = text,
            color = OctoAppTheme.colors.normalText,
            style = OctoAppTheme.typography.label
        )
    }
}

/**
 * Shows the current colours of one power device as a scrollable pill of dots. The list starts
 * empty, so nothing is drawn until the first emission arrives.
 */
@Composable
private fun RgbwView(type: String, topDecoration: @Composable (() -> Unit)? = null) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        topDecoration?.invoke()
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            val colors = remember { mutableStateOf(emptyList<PowerDevice.RgbwColor>()) }
            val itemSize = 16.dp
            val instanceId = LocalOctoPrint.current.id

            // Keyed on type: a new key cancels the running collection and starts a new one. Every
            // step is null-safe, so a missing injector, result or state ends the effect without
            // touching colors. Exceptions are logged and swallowed, so the header stays on screen.
            LaunchedEffect(type) {
                try {
                    // The device is the text after the last "/", e.g. "powerDeviceRgbw/led" gives
                    // "led"; only the first result is observed.
                    SharedBaseInjector.getOrNull()?.getPowerDevicesUseCase()?.execute(
                        GetPowerDevicesUseCase.Params(
                            instanceId = instanceId,
                            power = type.split("/").last(),
                        )
                    )?.results?.firstOrNull()?.state?.invoke()?.collectSaveWithRetry {
                        // Any emission that is not a Color state clears the strip instead of
                        // leaving stale dots.
                        colors.value = (it as? GetPowerDevicesUseCase.PowerState.Color)?.colors ?: emptyList()
                    }
                } catch (e: Exception) {
                    Napier.e(message = "Failure in observation", throwable = e, tag = "RgbwView")
                }
            }

            // Crossfade is keyed on the whole list, so any change in colours fades from the old
            // row to the new one.
            Crossfade(colors.value, label = "rgb") {
                // Modifier order: outer padding, then the pill background, a margin0 inset, a clip
                // to the pill, a fixed 16dp height, and horizontal scrolling, so long lists scroll
                // inside the pill instead of overflowing.
                Row(
                    modifier = Modifier
                        .padding(top = OctoAppTheme.dimens.margin01, bottom = OctoAppTheme.dimens.margin12)
                        .padding(horizontal = OctoAppTheme.dimens.margin2)
                        .background(color = OctoAppTheme.colors.veryLightGrey, shape = RoundedCornerShape(50))
                        .padding(OctoAppTheme.dimens.margin0)
                        .clip(RoundedCornerShape(50))
                        .height(itemSize)
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A connector a third of a dot wide and 2dp tall is drawn before every dot
                    // except the first, so n colours give n-1 connectors.
                    it.forEachIndexed { index, color ->
                        if (index > 0) {
                            Box(
                                modifier = Modifier
                                    .size(
                                        width = itemSize / 3,
                                        height = 2.dp
                                    )
                                    .background(color = OctoAppTheme.colors.lightGrey)
                            )
                        }

                        Box(
                            modifier = Modifier
                                .size(itemSize)
                                .drawBehind {
                                    // drawCircle with default arguments fills the largest circle
                                    // centred in the 16dp box.
                                    drawCircle(Color(red = color.r, green = color.g, blue = color.b))
                                }
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shows a QR code of the given text, scaled to most of the header width.
 */
@Composable
private fun QrCodeHeader(url: String, topDecoration: @Composable (() -> Unit)? = null) = Column(
    modifier = Modifier
        .fillMaxWidth()
        .padding(OctoAppTheme.dimens.margin2),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.CenterHorizontally,
) {
    topDecoration?.invoke()
    // remember(url) builds the bitmap once per URL and rebuilds it only when the URL changes; the
    // loop makes 512 × 512 = 262,144 setPixel calls, which would otherwise repeat on every
    // recomposition.
    val qrBitmap = remember(url) {
        val qrCodeWriter = QRCodeWriter()
        // The requested size is 512 × 512, but the bitmap uses the matrix's own width and height,
        // so it follows whatever size the writer returns.
        val encodedBitmap = qrCodeWriter.encode(url, BarcodeFormat.QR_CODE, 512, 512)
        val bitmap = Bitmap.createBitmap(
            encodedBitmap.width,
            encodedBitmap.height,
            Bitmap.Config.ARGB_8888
        )
        for (x in 0 until encodedBitmap.width) {
            for (y in 0 until encodedBitmap.height) {
                // Set modules become black pixels and all others white, giving an opaque image
                // with its quiet zone white.
                bitmap.setPixel(x, y, if (encodedBitmap[x, y]) android.graphics.Color.BLACK else android.graphics.Color.WHITE)
            }
        }
        bitmap
    }
    // The image takes 80% of the column width, kept square by aspectRatio(1f), with the bitmap
    // scaled to fit.
    Image(
        modifier = Modifier
            .fillMaxWidth(0.8f)
            .aspectRatio(1f)
            .padding(OctoAppTheme.dimens.margin1),
        bitmap = qrBitmap.asImageBitmap(),
        contentDescription = null
    )
}

/**
 * Both billing states are flows collected as state and seeded with the current synchronous value,
 * so the first frame already shows the right branch. The flows are created inside remember, so
 * recomposition keeps the same flow instead of restarting its collection.
 */
@Composable
private fun MainMenuHeader(
    menuHost: MenuHost,
    config: PurchaseOffers.PurchaseConfig = OctoConfigField.PurchaseOffers.readValue(PurchaseOffers.serializer()).activeConfig,
    hasPremium: State<Boolean> = remember { BillingManager.isFeatureEnabledFlow("quick_switch") }.collectAsState(BillingManager.isFeatureEnabled("quick_switch")),
    shouldAdvertisePremium: State<Boolean> = remember { BillingManager.shouldAdvertisePremiumFlow() }.collectAsState(BillingManager.shouldAdvertisePremium()),
    topDecoration: @Composable (() -> Unit)? = null,
) {
    val texts = config.textsWithData
    // The banner stays transparent unless there is non-blank highlight text and premium is
    // advertised; animateColorAsState fades between the two colours.
    val bannerColor = animateColorAsState(
        if (texts.launchPurchaseScreenHighlight.isNullOrBlank() || !shouldAdvertisePremium.value) Color.Transparent else OctoAppTheme.colors.menuStyleSupportBackground
    )
    // Falls back to the string resource when the configured CTA is null or blank.
    val cta = texts.launchPurchaseScreenCta?.takeIf { it.isNotBlank() } ?: stringResource(R.string.support_octoapp)

    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = Modifier.padding(bottom = OctoAppTheme.dimens.margin2),
    ) {
        // The banner block appears when either premium is advertised or owned. Otherwise a margin3
        // spacer keeps the buttons clear of the top edge.
        if (shouldAdvertisePremium.value || hasPremium.value) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
                modifier = Modifier
                    .animateContentSize()
                    .padding(bottom = OctoAppTheme.dimens.margin1)
                    .drawBehind {
                        drawRect(bannerColor.value)
                    }
            ) {
                topDecoration?.invoke()
                Column(
                    horizontalAlignment = Alignment.Start,
                    modifier = Modifier
                        .padding(horizontal = OctoAppTheme.dimens.margin2)
                        .padding(top = OctoAppTheme.dimens.margin2, bottom = OctoAppTheme.dimens.margin1),
                    verticalArrangement = Arrangement.spacedBy(OctoAppTheme.dimens.margin1)
                ) {
                    // The children get State objects rather than plain values, so each one reads
                    // the value inside its own scope and animates on its own.
                    SaleBanner(shouldAdvertisePremium, config)
                    SwitchInstanceButton(hasPremium, menuHost)
                    SupportOctoAppButton(shouldAdvertisePremium, menuHost, cta)
                }
            }
        } else {
            Spacer(Modifier.height(OctoAppTheme.dimens.margin3))
        }
        MainMenuButtons(menuHost)
    }
}

/**
 * Two rows of two equally weighted items, so each item takes half of its row minus the spacing.
 */
@Composable
private fun MainMenuButtons(host: MenuHost) {
    Column(
        verticalArrangement = Arrangement.spacedBy(OctoAppTheme.dimens.margin01),
        horizontalAlignment = Alignment.Start,
        modifier = Modifier.padding(horizontal = OctoAppTheme.dimens.margin2),
    ) {
        val id = LocalOctoPrint.current.id
        MainMenuHeaderRow {
            SimpleMenuItem(
                title = stringResource(R.string.main_menu___item_show_settings),
                icon = painterResource(R.drawable.ic_round_settings_24),
                style = MenuItemStyle.Settings,
                modifier = Modifier.weight(1f),
                true,
                true,
                action = showSettingsAction(host)
            )
            SimpleMenuItem(
                title = stringResource(R.string.main_menu___item_show_tutorials),
                icon = painterResource(R.drawable.ic_round_school_24),
                style = MenuItemStyle.Neutral,
                modifier = Modifier.weight(1f),
                true,
                true,
                highlightCount = if (OctoAppTheme.isPreview()) 1 else BaseInjector.get().tutorialsRepository().getNewTutorialsCount(),
                action = showTutorialsAction(host)
            )
        }

        MainMenuHeaderRow {
            // Title and icon follow the instance's interface type. When systemInfo is null the
            // generic hub icon is used, and both Centauri types share one icon.
            SimpleMenuItem(
                title = LocalOctoPrint.current.systemInfo?.interfaceType.label,
                icon = painterResource(
                    when (LocalOctoPrint.current.systemInfo?.interfaceType) {
                        SystemInfo.Interface.Bambu -> R.drawable.ic_bambu_24px
                        SystemInfo.Interface.OctoPrint -> R.drawable.ic_octoprint_24px
                        SystemInfo.Interface.MoonrakerFluidd -> R.drawable.ic_fluidd_24px
                        SystemInfo.Interface.MoonrakerMainsail -> R.drawable.ic_mainsail_24px
                        SystemInfo.Interface.MoonrakerMixed -> R.drawable.ic_klipper_24px
                        SystemInfo.Interface.Centauri -> R.drawable.ic_centauri_24px
                        SystemInfo.Interface.Centauri2 -> R.drawable.ic_centauri_24px
                        null -> R.drawable.baseline_device_hub_24
                    }
                ),
                style = MenuItemStyle.OctoPrint,
                modifier = Modifier.weight(1f),
                true,
                true,
                action = openPrinterAction(
                    host, id
                )
            )
            SimpleMenuItem(
                title = stringResource(R.string.main_menu___item_show_printer),
                icon = painterResource(R.drawable.ic_round_print_24),
                style = MenuItemStyle.Printer,
                modifier = Modifier.weight(1f),
                true,
                true,
                action = showPrinterAction(host, id)
            )
        }
    }
}

/**
 * Polls the highlight text every second so that changes in textsWithData show up. Writing the same
 * string again does not recompose, because mutableStateOf compares values. The loop stops once the
 * effect is cancelled when the banner leaves composition.
 */
@Composable
private fun SaleBanner(shouldAdvertisePremium: State<Boolean>, config: PurchaseOffers.PurchaseConfig) {
    val text = remember { mutableStateOf(config.textsWithData.launchPurchaseScreenHighlight) }
    LaunchedEffect(Unit) {
        while (isActive) {
            delay(1.seconds)
            text.value = config.textsWithData.launchPurchaseScreenHighlight
        }
    }
    // The target becomes null when premium is not advertised, so the text fades out and the
    // content renders nothing; a null highlight has the same result.
    AnimatedContent(
        targetState = text.value.takeIf { shouldAdvertisePremium.value },
        transitionSpec = { fadeIn() togetherWith fadeOut() }
    ) { it ->
        if (it != null) {
            Text(
                text = it,
                color = OctoAppTheme.colors.normalText,
                style = OctoAppTheme.typography.body
            )
        }
    }
}

/**
 * The ColumnScope receiver selects the column variant of AnimatedVisibility, which by default
 * fades and expands vertically, so the column resizes smoothly when the button appears.
 */
@Composable
private fun ColumnScope.SwitchInstanceButton(hasPremium: State<Boolean>, host: MenuHost) {
    AnimatedVisibility(
        visible = hasPremium.value
    ) {
        SimpleMenuItem(
            title = stringResource(R.string.main_menu___item_change_octoprint_instance),
            icon = painterResource(R.drawable.ic_round_swap_horiz_24),
            style = MenuItemStyle.Neutral,
            action = switchInstanceAction(host)
        )
    }
}

/**
 * Shown only while premium is advertised, with ctaText already resolved to the configured text or
 * the fallback.
 */
@Composable
private fun ColumnScope.SupportOctoAppButton(
    shouldAdvertisePremium: State<Boolean>,
    host: MenuHost,
    ctaText: String
) {
    AnimatedVisibility(
        visible = shouldAdvertisePremium.value
    ) {
        SimpleMenuItem(
            title = ctaText,
            icon = painterResource(R.drawable.ic_round_favorite_24),
            style = MenuItemStyle.Support,
            action = supportOctoAppAction(host)
        )
    }
}

/**
 * Top alignment keeps items of different heights lined up at their upper edges, with margin1
 * spacing between them.
 */
@Composable
private fun MainMenuHeaderRow(content: @Composable RowScope.() -> Unit) = Row(
    horizontalArrangement = Arrangement.spacedBy(OctoAppTheme.dimens.margin1),
    verticalAlignment = Alignment.Top,
    content = content
)

/**
 * Uses every default, so this preview reads the live config and billing state instead of fixed
 * values.
 */
@Preview(name = "1_sale", widthDp = 400)
@Composable
fun PreviewMainMenuHeaderSale() {
    OctoAppThemeForPreview {
        MainMenuHeader(previewHost)
    }
}

/**
 * Advertising on and premium off: the sale banner and support button are shown, the switch button
 * is not.
 */
@Preview(name = "2_premium", widthDp = 400)
@Composable
fun PreviewMainMenuHeaderNoQuickSwitch() {
    OctoAppThemeForPreview {
        MainMenuHeader(
            menuHost = previewHost,
            shouldAdvertisePremium = mutableStateOf(true),
            hasPremium = mutableStateOf(false)
        )
    }
}

/**
 * Both flags off, so the banner block is replaced by the spacer and only the four buttons remain.
 */
@Preview(name = "3_support", widthDp = 400)
@Composable
fun PreviewMainMenuHeaderNoPremium() {
    OctoAppThemeForPreview {
        MainMenuHeader(
            menuHost = previewHost,
            shouldAdvertisePremium = mutableStateOf(false),
            hasPremium = mutableStateOf(false)
        )
    }
}

/**
 * Premium without advertising: only the switch button appears above the main buttons, and the
 * banner stays transparent.
 */
@Preview(name = "4_quickswitch", widthDp = 400)
@Composable
fun PreviewMainMenuHeaderQuickSwitch() {
    OctoAppThemeForPreview {
        MainMenuHeader(
            menuHost = previewHost,
            shouldAdvertisePremium = mutableStateOf(false),
            hasPremium = mutableStateOf(true)
        )
    }
}

/**
 * The notification previews pass both flags explicitly, so none of them queries settings or the
 * permission system.
 */
@Composable
@Preview(name = "printHeader_1_all")
fun PreviewMainMenuHeaderNotificationsAllGood() {
    OctoAppThemeForPreview {
        NotificationStatus(hasPermission = true, hasPlugin = true)
    }
}

@Composable
@Preview(name = "printHeader_2_nopermission_needed")
fun PreviewMainMenuHeaderNotificationsNoPermissionNeeded() {
    OctoAppThemeForPreview {
        // Null permission hides the permission row, leaving only the plugin row.
        NotificationStatus(hasPermission = null, hasPlugin = true)
    }
}

@Composable
@Preview(name = "printHeader_3_nopermission")
fun PreviewMainMenuHeaderNotificationsNoPermission() {
    OctoAppThemeForPreview {
        NotificationStatus(hasPermission = false, hasPlugin = true)
    }
}

@Composable
@Preview(name = "printHeader_4_noplugin")
fun PreviewMainMenuHeaderNotificationsNoPlugin() {
    OctoAppThemeForPreview {
        // Plugin missing shows the orange warning row, not a red cross.
        NotificationStatus(hasPermission = true, hasPlugin = false)
    }
}

/**
 * Created lazily on first access and shared by every main menu preview.
 */
private val previewHost by lazy { PreviewHost() }
