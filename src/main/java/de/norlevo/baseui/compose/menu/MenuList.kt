/*
 * Renders a prepared menu as a vertical stack of header, scrollable items, empty-state block and
 * footer, and animates between menus when the prepared menu changes. MenuList keys an
 * AnimatedContent on the PreparedMenu and passes each animated state, together with the host, to
 * Header, Items, EmptyDisplay and Footer in that order. Header and Footer collect the menu's
 * subtitle and bottom-text flows, seeding them with the current value when the flow is a
 * StateFlow. Items owns its scroll state, draws edge lines while more content is scrollable and
 * joins nested scrolling only while at its start. The previews build anonymous Menu objects and
 * prepare them synchronously before rendering.
 */
package de.norlevo.baseui.compose.menu

import android.os.Parcel
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.airbnb.lottie.compose.LottieAnimation
import de.norlevo.baseui.compose.framework.components.OctoButton
import de.norlevo.baseui.compose.framework.components.OctoText
import de.norlevo.baseui.compose.framework.locals.LocalNestedScrollConnection
import de.norlevo.baseui.compose.theme.OctoAppTheme
import de.norlevo.baseui.compose.theme.OctoAppThemeForPreview
import de.norlevo.baseui.ext.rememberLottieComposition
import de.norlevo.octoapp.base.data.models.MenuId
import de.norlevo.octoapp.base.ext.toHtml
import de.norlevo.octoapp.menu.Menu
import de.norlevo.octoapp.menu.MenuAnimation
import de.norlevo.octoapp.menu.MenuHost
import de.norlevo.octoapp.menu.MenuItem
import de.norlevo.octoapp.menu.PreviewMenuItems
import de.norlevo.octoapp.menu.main.MainMenu
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking

/**
 * One PreviewHost, created on first use and shared by every preview below.
 */
private val previewHost by lazy { PreviewHost() }

@Composable
fun MenuList(
    menu: PreparedMenu,
    menuHost: MenuHost,
    modifier: Modifier = Modifier,
    topDecoration: (@Composable () -> Unit)? = null,
    useGrouping: Boolean = true,
    useDescriptions: Boolean = true,
    horizontalMargin: Dp,
    menuId: MenuId
) {
    AnimatedContent(
        targetState = menu,
        modifier = modifier,
        transitionSpec = {
            if (targetState.copy(subtitle = null, bottomText = null) != initialState.copy(subtitle = null, bottomText = null) &&
                targetState.copy(items = emptyList()) != initialState.copy(items = emptyList())
            ) {
                // Used only when something besides subtitle and bottom text changed and also
                // something besides the items changed; for example, if only the item list differs,
                // the second comparison is equal and the plain fade below is used. The new content
                // waits 90 ms, the same time the old content takes to fade out, then fades in and
                // grows from 92% scale over 220 ms.
                fadeIn(animationSpec = tween(220, delayMillis = 90)) + scaleIn(
                    animationSpec = tween(220, delayMillis = 90),
                    initialScale = 0.92f
                ) togetherWith fadeOut(animationSpec = tween(90))
            } else {
                // Plain cross-fade for smaller changes such as new items or new subtitle or bottom
                // text alone.
                fadeIn() togetherWith fadeOut()
            }
        },
    ) { menu ->
        Column(modifier = Modifier.height(IntrinsicSize.Min)) {
            // These read the lambda's menu, the state being animated, not the outer parameter, so
            // outgoing content keeps showing the old menu during the transition.
            Header(menu, menuHost, horizontalMargin, topDecoration)
            Items(menu, menuHost, menuId, useGrouping, useDescriptions, horizontalMargin)
            EmptyDisplay(menu, horizontalMargin)
            Footer(menu, menuHost, horizontalMargin)
        }
    }
}

@Composable
private fun Header(
    menu: PreparedMenu,
    host: MenuHost,
    horizontalMargin: Dp,
    topDecoration: @Composable (() -> Unit)?,
) {
    // Spring-animates the header's height, for example when a subtitle first arrives.
    Column(
        modifier = Modifier.animateContentSize(
            animationSpec = spring(),
        )
    ) {
        val title = menu.title?.toHtml()
        // When the subtitle flow is a StateFlow its current value seeds collectAsState, so the
        // first frame already shows it; any other flow starts from null until it emits.
        val initialSubtitle = (menu.subtitle as? StateFlow<String?>)?.value
        val subtitle = menu.subtitle?.collectAsState(initialSubtitle)?.value?.toHtml()
        val customHeaderViewType = menu.customHeaderViewType
        val customViewType = menu.customViewType
        // A subtitle counts even when it is an empty string; this decides whether the margin23
        // bottom padding is added.
        val hasTextHeader = !title.isNullOrBlank() || subtitle != null

        // A custom header type replaces the whole text header and receives the top decoration
        // itself.
        if (customHeaderViewType != null) {
            CustomMenuHeader(
                customMenuHeaderType = customHeaderViewType,
                menuHost = host,
                topDecoration = topDecoration
            )
        } else {
            Column(
                modifier = Modifier
                    .padding(horizontal = horizontalMargin)
                    .padding(bottom = if (hasTextHeader) OctoAppTheme.dimens.margin23 else 0.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                if (!title.isNullOrBlank()) {
                    topDecoration?.invoke()
                    // Links in the title go to the raw menu's onUrlOpened with this host; nothing
                    // happens when raw is null.
                    OctoText(
                        text = title,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = OctoAppTheme.dimens.margin1)
                            .testTag("menu:title"),
                        style = OctoAppTheme.typography.title,
                        textAlign = TextAlign.Center,
                        onUrlOpened = { menu.raw?.onUrlOpened(host, it) }
                    )
                }

                if (subtitle != null) {
                    OctoText(
                        text = subtitle,
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("menu:subtitle")
                            .padding(top = OctoAppTheme.dimens.margin01),
                        style = OctoAppTheme.typography.label,
                        textAlign = TextAlign.Center,
                        onUrlOpened = { menu.raw?.onUrlOpened(host, it) }
                    )
                }

                // The custom view sits under the texts and gets the top decoration only when no
                // title showed it, so the decoration appears at most once; with a blank title and
                // no custom view it is not shown at all.
                if (customViewType != null) {
                    CustomMenuHeader(
                        customMenuHeaderType = customViewType,
                        menuHost = host,
                        topDecoration = if (title.isNullOrBlank()) topDecoration else null
                    )
                }
            }
        }
    }
}

@Composable
private fun Footer(menu: PreparedMenu, host: MenuHost, horizontalMargin: Dp) {
    // Same seeding as the subtitle: a StateFlow's current value is the initial state, other flows
    // start at null.
    val bottomText = menu.bottomText?.collectAsState((menu.bottomText as? StateFlow<String?>)?.value)?.value
    // Keyed on the collected text, so a changed bottom text animates between the old and new
    // content.
    AnimatedContent(
        targetState = bottomText,
    ) { text ->
        val uriHandler = remember(host) { HostUriHandler(host) }

        // Null or blank text composes nothing in that state.
        if (!text.isNullOrBlank()) {
            // Provides a HostUriHandler, rebuilt only when the host changes, as the
            // LocalUriHandler for the footer text.
            CompositionLocalProvider(LocalUriHandler provides uriHandler) {
                OctoText(
                    text = text.toHtml(),
                    modifier = Modifier
                        .fillMaxWidth()
                        .animateContentSize(animationSpec = spring())
                        .padding(horizontal = horizontalMargin)
                        .testTag("menu:foor")
                        .padding(bottom = OctoAppTheme.dimens.margin2),
                    style = OctoAppTheme.typography.base,
                    textAlign = TextAlign.Center,
                    onUrlOpened = { menu.raw?.onUrlOpened(host, it) }
                )
            }
        }
    }
}

@Composable
private fun Items(
    menu: PreparedMenu,
    host: MenuHost,
    id: MenuId,
    useGrouping: Boolean,
    useDescriptions: Boolean,
    horizontalMargin: Dp
) {
    val scrollState = rememberScrollState()
    // The top line is transparent while the list is at its start and gets a theme-dependent colour
    // once there is content above.
    val topIntensity = if (!scrollState.canScrollBackward) {
        Color.Transparent
    } else if (OctoAppTheme.isDarkMode) {
        OctoAppTheme.colors.whiteTranslucent3
    } else {
        OctoAppTheme.colors.veryLightGrey
    }
    // Animated so the line fades in and out rather than switching as the scroll position crosses
    // the edge.
    val topGradientColor by animateColorAsState(topIntensity)
    // Mirrors the top line: transparent when nothing more is below.
    val bottomIntensity = if (!scrollState.canScrollForward) {
        Color.Transparent
    } else if (OctoAppTheme.isDarkMode) {
        OctoAppTheme.colors.whiteTranslucent3
    } else {
        OctoAppTheme.colors.veryLightGrey
    }
    val bottomGradientColor by animateColorAsState(bottomIntensity)
    // The shared nested scroll connection is attached only while the list is at its start; once
    // scrolled away from the top the modifier is dropped, so the connection only sees gestures
    // made from the start position.
    val nestedScrollModifier = if (scrollState.canScrollBackward) {
        Modifier
    } else {
        Modifier.nestedScroll(LocalNestedScrollConnection.current)
    }
    Column(
        modifier = Modifier
            .drawWithContent {
                // Content is drawn first so the edge lines paint over the items.
                drawContent()
                // Thin edge lines at the top and bottom, visible while more content can be scrolled to
                val lineSize = size.copy(height = 2.dp.toPx())
                drawRect(color = topGradientColor, size = lineSize)
                // The bottom line starts one line height above the bottom edge; for a 300 px tall
                // column and a 6 px line it is drawn from y = 294.
                drawRect(
                    color = bottomGradientColor,
                    topLeft = Offset(0f, size.height - lineSize.height),
                    size = lineSize
                )
            }
            .then(nestedScrollModifier)
            .verticalScroll(scrollState)
            .padding(horizontal = horizontalMargin)
            .padding(bottom = OctoAppTheme.dimens.margin2),
        verticalArrangement = Arrangement.spacedBy(OctoAppTheme.dimens.margin01),
        horizontalAlignment = Alignment.Start,
    ) {
        // Items are drawn in list order; each is compared with the one before it.
        menu.items.forEachIndexed { index, it ->
            val previous = menu.items.getOrNull(index - 1)
            val isMainMenu = menu.raw is MainMenu
            // Adds a gap wherever the group id changes: with groups A, A, B the spacer goes before
            // the third item. The first item never gets one, and the main menu is never split into
            // groups.
            if (useGrouping && !isMainMenu && previous != null && previous.groupId != it.groupId) {
                Spacer(modifier = Modifier.height(OctoAppTheme.dimens.margin12))
            }
            MenuItem(
                item = it,
                host = host,
                useDescriptions = useDescriptions,
                id = id,
            )
        }
    }
}

/**
 * Returns null, composing nothing, when the menu has items or no empty state; otherwise composes
 * the empty block and returns Unit.
 */
@Composable
fun EmptyDisplay(menu: PreparedMenu, horizontalMargin: Dp): Unit? {
    val state = menu.emptyState.takeIf { menu.items.isEmpty() }
    return state?.let {
        Column(
            verticalArrangement = Arrangement.spacedBy(OctoAppTheme.dimens.margin2),
            horizontalAlignment = Alignment.Start,
        ) {
            // The animation keeps a fixed width-to-height ratio, so its height follows the full
            // available width.
            state.animation?.let {
                val composition by it.rememberLottieComposition()
                LottieAnimation(
                    composition = composition,
                    modifier = Modifier
                        .aspectRatio(2.2890625f)
                        .fillMaxWidth()
                )
            }

            // The button appears only when action text is set and runs the empty state's action on
            // click.
            state.actionText?.let {
                OctoButton(
                    text = it,
                    onClick = state.action,
                    small = true,
                    modifier = Modifier
                        .padding(bottom = OctoAppTheme.dimens.margin2)
                        .padding(horizontal = horizontalMargin)
                        .fillMaxWidth(),
                )
            }
        }
    }
}

@Composable
private fun PreviewBase(menu: Menu) {
    OctoAppThemeForPreview {
        // previewMenu suspends, so runBlocking resolves the prepared menu during composition; the
        // local shadows the Menu parameter.
        val menu = runBlocking {
            previewMenu(menu)
        }

        MenuList(
            menu = menu,
            menuHost = previewHost,
            horizontalMargin = 0.dp,
            menuId = MenuId.Other,
        )
    }
}

/**
 * Exercises every header and footer part: title, subtitle, bottom text containing a link, and
 * three items.
 */
@Composable
@Preview
private fun PreviewMenuListFull() = PreviewBase(object : Menu {
    override val id = "test"
    override val title = "Full menu"
    override val subtitleFlow = flowOf("Some subtitle goes here")
    override val bottomTextFlow = flowOf("Bottom text for <a href=\"\">you</a>?")

    override suspend fun getMenuItems() = listOf(
        PreviewMenuItems.revolvingOptions,
        PreviewMenuItems.secondary,
        PreviewMenuItems.toggle,
    )

    // Required Parcel members; they return zero and write nothing because the previews never
    // parcel the menu.
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {}
})

@Composable
@Preview
private fun PreviewMenuListMinimal() = PreviewBase(object : Menu {
    override val id = "test"
    override val title = ""

    override suspend fun getMenuItems() = listOf(
        PreviewMenuItems.revolvingOptions,
        PreviewMenuItems.toggle,
        PreviewMenuItems.secondary,
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {}
})

@Composable
@Preview
private fun PreviewMenuListEmpty() = PreviewBase(object : Menu {
    override val id = "test"
    override val title = "Empty Menu"
    override val subtitleFlow = flowOf("Some subtitle goes here")
    override val bottomTextFlow = flowOf("Bottom text for <a href=\"\">you</a>?")
    override val emptyStateActionText = "Some action"
    override val emptyStateAnimation = MenuAnimation.Materials

    override suspend fun getMenuItems() = emptyList<MenuItem>()

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {}
})
