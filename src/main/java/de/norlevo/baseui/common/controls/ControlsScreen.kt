/*
 * Wraps screen content with a swipeable control-center overlay and puts a connection-status banner
 * above the content. ControlsScreen passes ControlCenterContainer a ControlCenter overlay and a
 * content slot holding ControlsBanner, which reads the state built by rememberControlsScreenState
 * from a view model's connection flow. ControlCenterContainer keeps one horizontal Animatable
 * offset that drag gestures, resizes and the show/dismiss handle published through
 * LocalControlCenter all move, with a Mutex running those moves one at a time. How far that offset
 * is from zero sets the overlay's alpha and the content's tint, scale and blur, so the content
 * fades back as the overlay slides to the centre. The banner takes its colour, text and icon from
 * the ConnectionType and shrinks 3 seconds after a connection type arrives.
 */
package de.norlevo.baseui.common.controls

import android.os.Build
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.lifecycle.viewmodel.compose.viewModel
import de.norlevo.baseui.R
import de.norlevo.baseui.compose.framework.helpers.collectAsStateWhileActive
import de.norlevo.baseui.compose.framework.locals.LocalOctoAppInsets
import de.norlevo.baseui.compose.framework.locals.LocalOctoPrint
import de.norlevo.baseui.compose.theme.OctoAppTheme
import de.norlevo.baseui.compose.theme.LocalOctoActivity
import de.norlevo.baseui.compose.theme.OctoAppThemeForPreview
import de.norlevo.octoapp.base.billing.BillingManager
import de.norlevo.octoapp.base.data.models.getColors
import de.norlevo.octoapp.sharedcommon.http.ConnectionType
import de.norlevo.octoapp.viewmodels.BaseOrchestratorViewModelCore
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.math.abs
import kotlin.time.Clock
import kotlin.time.Duration.Companion.seconds

/**
 * Defaults to null, so composables outside a ControlCenterContainer get no handle; inside one, the
 * overlay and the content receive the same object.
 */
val LocalControlCenter = compositionLocalOf<ControlCenter?> {
    null
}

@Composable
fun ControlsScreen(
    modifier: Modifier = Modifier,
    state: ControlsScreenState,
    content: @Composable () -> Unit
) {
    // The control center lists the printers to switch to (quick switch, a premium feature)
    ControlCenterContainer(
        modifier = modifier,
        controlCenter = { ControlCenter() },
    ) {
        // The banner sits inside the content slot, so it is tinted, scaled and blurred together
        // with the content while the overlay is open.
        ControlsBanner(state = state.connectionState)
        content()
    }
}

@Composable
fun rememberControlsScreenState(): ControlsScreenState {
    val controlsScreenViewModel = viewModel<ControlsScreenViewModel>()
    val connectionState = controlsScreenViewModel.connectionState
    // Until the flow emits, the banner shows the Default connection type with the label and
    // colours of the current LocalOctoPrint instance; the last constructor flag starts as false.
    val cs = connectionState.collectAsStateWhileActive(
        initial = BaseOrchestratorViewModelCore.ConnectionState(
            Clock.System.now(),
            ConnectionType.Default,
            LocalOctoPrint.current.label,
            LocalOctoPrint.current.getColors(),
            false,
        ),
        key = "controls-connection",
    )
    // Keyed on cs, so a new state object is built only when the collected State instance changes;
    // topInset holds its own int state starting at 0.
    return remember(cs) {
        object : ControlsScreenState {
            override var topInset by mutableIntStateOf(0)

            /**
             * Delegating with by cs reads the collected State on every access, so readers
             * recompose on each emission instead of keeping the first value.
             */
            override val connectionState: BaseOrchestratorViewModelCore.ConnectionState by cs
        }
    }
}

@Composable
fun ControlCenterContainer(
    modifier: Modifier = Modifier,
    controlCenter: @Composable () -> Unit,
    content: @Composable () -> Unit,
) {
    // remember keeps one flow across recompositions; with the false initial value, no swipe
    // gesture is installed until the billing flow reports the feature as enabled.
    val controlCenterEnabled = remember { BillingManager.isFeatureEnabledFlow("quick_switch") }
        .collectAsState(initial = false)
    // True on API level S and above, the only case in which the graphicsLayer below applies the
    // blur and scale.
    val notPreS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
    // Without blur, a single 90% window-background layer covers the content; with blur, a 66%
    // layer plus a white (dark theme) or black (light theme) tint is drawn over the blurred
    // content.
    val gradientColors = when {
        !notPreS -> listOf(
            OctoAppTheme.colors.windowBackground.copy(alpha = .9f),
        )

        isSystemInDarkTheme() -> listOf(
            OctoAppTheme.colors.windowBackground.copy(alpha = .66f),
            Color.White.copy(alpha = .2f),
        )

        else -> listOf(
            OctoAppTheme.colors.windowBackground.copy(alpha = .66f),
            Color.Black.copy(alpha = .06f),
        )
    }
    val scope = rememberCoroutineScope()
    val controlsAnimationSpec = spring<Float>(dampingRatio = .5f, stiffness = 1500f)
    // Resting offset of the overlay: 0 when shown, plus or minus the width when hidden to one
    // side, Float.MAX_VALUE before it was ever positioned; rememberSaveable keeps it across
    // activity recreation.
    val initialSwipePosition = rememberSaveable { mutableFloatStateOf(Float.MAX_VALUE) }
    // Drag distance in pixels that switches state; at density 3 it is 300 px.
    val swipeCompletedDistance = LocalDensity.current.run { 100.dp.toPx() }
    val swipeStart = remember { mutableFloatStateOf(0f) }

    val size = remember { mutableStateOf(Size.Zero) }
    // Starts at the saved resting position, so a recreated screen reopens the overlay where it
    // was; Float.MAX_VALUE keeps it invisible until a drag or show() moves it.
    val animatedOffset = remember { Animatable(initialSwipePosition.floatValue) }

    // Each holder of the lock keeps it for a whole animateTo, so drag snaps arriving during a
    // show, dismiss or release animation wait until it finishes instead of interrupting it.
    val mutex = remember { Mutex() }
    // Alpha is 1 at offset 0 and falls linearly to 0 at one width away; with width 1000 and offset
    // 250 it is 1 - 0.25 = 0.75, and the unset Float.MAX_VALUE gives 0.
    val alphaFraction = remember {
        derivedStateOf {
            if (animatedOffset.value == Float.MAX_VALUE) {
                0f
            } else {
                (1 - abs(animatedOffset.value) / size.value.width).coerceIn(0f, 1f)
            }
        }
    }

    // Worked case with width 1000 and threshold 300: starting shown at 0 and releasing at 400
    // gives delta 400, so it hides at +1000; starting hidden at -1000 and releasing at -600 also
    // gives 400, so it shows at 0; a delta of 200 returns to the start.
    fun endDrag() {
        val delta = animatedOffset.value - swipeStart.floatValue
        val newPosition = if (abs(delta) >= swipeCompletedDistance) {
            if (swipeStart.floatValue == 0f) {
                if (delta > 0) {
                    size.value.width
                } else {
                    -size.value.width
                }
            } else {
                0f
            }
        } else {
            swipeStart.floatValue
        }

        // Saved before the animation runs, so the resting position already holds the target even
        // if the animation is cancelled or the screen is recreated mid-way.
        initialSwipePosition.floatValue = newPosition
        scope.launch {
            mutex.withLock {
                animatedOffset.animateTo(
                    targetValue = newPosition,
                    animationSpec = controlsAnimationSpec
                )
            }
        }
    }

    // Remembered without keys, so overlay and content share one handle for the container's
    // lifetime; it touches only remembered objects, so it always acts on the live offset and size.
    val cc = remember {
        object : ControlCenter {
            override fun dismiss() {
                scope.launch {
                    mutex.withLock {
                        // Dismiss always hides to the right at +width and uses the default spring,
                        // unlike show and drag releases, which use controlsAnimationSpec.
                        initialSwipePosition.floatValue = size.value.width
                        animatedOffset.animateTo(targetValue = size.value.width)
                    }
                }
            }

            override fun show() {
                scope.launch {
                    mutex.withLock {
                        initialSwipePosition.floatValue = 0f
                        animatedOffset.animateTo(
                            targetValue = 0f,
                            animationSpec = controlsAnimationSpec
                        )
                    }
                }
            }
        }
    }

    Box(
        modifier.fillMaxSize().pointerInput(controlCenterEnabled.value) {
            if (controlCenterEnabled.value) {
                detectHorizontalDragGestures(
                    onDragStart = { offset ->
                        // While hidden, the swipe starts from the side the finger touched down on
                        val start = if (animatedOffset.targetValue != 0f) {
                            if (offset.x > size.value.width / 2) {
                                size.value.width
                            } else {
                                -size.value.width
                            }
                        } else {
                            0f
                        }
                        swipeStart.floatValue = start
                        scope.launch {
                            mutex.withLock {
                                // Snapping to the start puts the overlay just off-screen on that
                                // side before the first drag delta moves it.
                                animatedOffset.snapTo(start)
                            }
                        }
                    },
                    onDragEnd = {
                        endDrag()
                    },
                    onDragCancel = {
                        endDrag()
                    },
                    onHorizontalDrag = { _, dragAmount ->
                        scope.launch {
                            // Each delta is added to the offset left by the previous snap and
                            // clamped to plus or minus the width, so the overlay never goes
                            // further than one width off-screen.
                            mutex.withLock {
                                animatedOffset.snapTo(
                                    (animatedOffset.value + dragAmount).coerceIn(-size.value.width, size.value.width)
                                )
                            }
                        }
                    }
                )
            }
        }
    ) {
        // Drawn above the content through the maximum zIndex; offset and alpha are read in
        // lambdas, so offset changes move and fade the layer without recomposing it.
        Box(
            modifier = Modifier
                .zIndex(Float.MAX_VALUE)
                .fillMaxSize()
                .graphicsLayer { alpha = alphaFraction.value }
                .offset {
                    IntOffset(
                        animatedOffset.value.toInt(),
                        0
                    )
                }
                .onSizeChanged {
                    // After a resize such as a rotation, a hidden overlay is moved to the new
                    // width on the same side, since the old width would leave it partly on screen
                    // when the width grows; shown (0) and unset positions need no change.
                    size.value = Size(it.width.toFloat(), it.height.toFloat())
                    val resting = initialSwipePosition.floatValue
                    if (resting != 0f && resting != Float.MAX_VALUE) {
                        val hidden = if (resting > 0) size.value.width else -size.value.width
                        initialSwipePosition.floatValue = hidden
                        scope.launch {
                            mutex.withLock {
                                animatedOffset.snapTo(hidden)
                            }
                        }
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            // The overlay is composed only while part of it is visible and is dropped from
            // composition once it is fully hidden.
            if (alphaFraction.value > 0) {
                CompositionLocalProvider(LocalControlCenter provides cc) {
                    controlCenter()
                }
            }
        }

        Column(
            modifier = Modifier
                .drawWithContent {
                    // Tint layers are drawn over the content with their alpha multiplied by
                    // alphaFraction, so they vanish when the overlay is hidden.
                    drawContent()
                    gradientColors.forEach {
                        drawRect(color = it.copy(alpha = it.alpha * alphaFraction.value))
                    }
                }
                .graphicsLayer {
                    if (notPreS) {
                        // At alphaFraction 0.5 the content scales to 0.975 and blurs by 7.5 dp; at
                        // 0 no render effect is set.
                        val alphaRelevantBlur = 15.dp.toPx() * alphaFraction.value
                        scaleX = 1 - alphaFraction.value * 0.05f
                        scaleY = scaleX
                        renderEffect = if (alphaRelevantBlur > 0) {
                            BlurEffect(
                                alphaRelevantBlur,
                                alphaRelevantBlur,
                                TileMode.Mirror
                            )
                        } else {
                            null
                        }
                    }
                },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Content also gets the handle, so it can call show() or dismiss() itself.
            CompositionLocalProvider(LocalControlCenter provides cc) {
                content()
            }
        }
    }
}

@Composable
private fun ControlsBanner(
    modifier: Modifier = Modifier,
    state: BaseOrchestratorViewModelCore.ConnectionState?,
) {
    val density = LocalDensity.current
    val octoAppInsets = LocalOctoAppInsets.current
    Column(
        modifier = modifier.heightIn(min = density.run { octoAppInsets.top.toDp() }),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        val showLabelInBanner = state?.showLabelInBanner ?: false
        // Taken from the first state only; after that it changes only through onVisibilityChanged
        // from the connection row.
        val showLabel = remember { mutableStateOf(state?.connectionType != ConnectionType.Default) }
        val octoActivity = LocalOctoActivity.current
        // The status bar is set light whenever a coloured row or label is at the top; onDispose
        // resets it before each key change and when the banner leaves composition.
        DisposableEffect(showLabelInBanner, showLabel.value) {
            octoActivity?.setLightStatusBar(showLabelInBanner || showLabel.value)
            onDispose { octoActivity?.setLightStatusBar(false) }
        }
        ConnectionState(
            modifier = Modifier.fillMaxWidth(),
            connectionType = state?.connectionType,
            forceShrink = state == null,
            onVisibilityChanged = { showLabel.value = it }
        )

        AnimatedVisibility(visible = showLabelInBanner) {
            // The label pads itself with the top inset only while the connection row is hidden, so
            // the inset is added once.
            InstanceLabel(modifier = Modifier.fillMaxWidth(), consumeTopScreenPadding = !showLabel.value)
        }
    }

}

@Composable
private fun InstanceLabel(modifier: Modifier = Modifier, consumeTopScreenPadding: Boolean) {
    val density = LocalDensity.current
    val targetPadding = if (consumeTopScreenPadding) density.run { LocalOctoAppInsets.current.top.toDp() } else 0.dp
    // Animates between the inset and 0 as the connection row hides and shows.
    val padding = animateDpAsState(targetValue = targetPadding)

    Box(
        modifier = modifier
            .background(OctoAppTheme.colors.activeColorScheme)
            .padding(top = padding.value)
            .padding(OctoAppTheme.dimens.margin1),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = LocalOctoPrint.current.label,
            color = OctoAppTheme.colors.textColoredBackground,
            style = OctoAppTheme.typography.label,
            textAlign = TextAlign.Center,
        )
    }
}

@Composable
private fun ConnectionState(
    modifier: Modifier = Modifier,
    connectionType: ConnectionType?,
    forceShrink: Boolean,
    onVisibilityChanged: (Boolean) -> Unit,
) {
    // initialState outlives forceShrink changes, while isHidden and isShrunken are reset whenever
    // forceShrink changes.
    val initialState = remember { mutableStateOf(true) }
    val isHidden = remember(forceShrink) { mutableStateOf(true) }
    val isShrunken = remember(forceShrink) { mutableStateOf(forceShrink) }
    val backgroundColor by animateColorAsState(targetValue = getColor(connectionType))
    // Restarts on every connection type change; a pending 3-second delay is cancelled if the type
    // changes again first.
    LaunchedEffect(connectionType) {
        // Default hides the whole row; any other type keeps the icon and drops the text.
        fun performShrinkOrHide() {
            isHidden.value = connectionType == ConnectionType.Default
            isShrunken.value = !isHidden.value
            onVisibilityChanged(!isHidden.value)
        }

        // Only the first non-null type skips the 3-second full display; null never counts, so
        // reconnecting shows the full row with a spinner and no timer.
        if (initialState.value && connectionType != null) {
            // Initial state, just apply
            initialState.value = false
            performShrinkOrHide()
        } else {
            // Connection type changed, show text
            onVisibilityChanged(true)
            isHidden.value = false
            isShrunken.value = false

            // If we have a connection, hide the text after a short time
            if (connectionType != null) {
                delay(3.seconds)
                performShrinkOrHide()
            }
        }
    }

    // Changing any of type, hidden or shrunken triggers the content transition.
    AnimatedContent(
        targetState = Triple(connectionType, isHidden.value, isShrunken.value),
        modifier = modifier.drawBehind {
            drawRect(backgroundColor)
        },
    ) {
        Row(
            modifier = Modifier.padding(
                top = if (it.second) 0.dp else 12.dp,
                bottom = if (it.second) 0.dp else 12.dp
            ),
            horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (!it.second) {
                // Show icon when not hidden
                Decoration(it.first)

                // Text is visible unless shrunk
                if (!it.third) {
                    Text(getText(it.first))
                }
            }
        }
    }
}

@Composable
private fun getColor(type: ConnectionType?) = when (type) {
    // Null is the reconnecting case, matching the spinner and lost-connection text.
    null -> colorResource(R.color.yellow)
    ConnectionType.OctoEverywhere -> colorResource(R.color.octoeverywhere)
    ConnectionType.Obico -> colorResource(R.color.obico)
    ConnectionType.Ngrok -> colorResource(R.color.ngrok)
    ConnectionType.Tailscale -> colorResource(R.color.tailscale)
    ConnectionType.Default -> colorResource(R.color.green)
    ConnectionType.DefaultCloud -> colorResource(R.color.blue)
}

@Composable
private fun getText(type: ConnectionType?) = when (type) {
    null -> stringResource(R.string.main___banner_connection_lost_reconnecting)
    ConnectionType.OctoEverywhere -> stringResource(R.string.main___banner_connected_via_octoeverywhere)
    ConnectionType.Obico -> stringResource(R.string.main___banner_connected_via_spaghetti_detective)
    ConnectionType.Ngrok -> stringResource(R.string.main___banner_connected_via_ngrok)
    ConnectionType.Tailscale -> stringResource(R.string.main___banner_connected_via_tailscale)
    ConnectionType.Default -> stringResource(R.string.main___banner_connected_via_local)
    ConnectionType.DefaultCloud -> stringResource(R.string.main___banner_connected_via_alternative)
}

@Composable
private fun Decoration(type: ConnectionType?) {
    // Default and null match no drawable; null then shows a spinner and Default draws nothing.
    when (type) {
        ConnectionType.OctoEverywhere -> R.drawable.ic_octoeverywhere_24px
        ConnectionType.Obico -> R.drawable.ic_obico_24px
        ConnectionType.Ngrok -> R.drawable.ic_ngrok_24px
        ConnectionType.Tailscale -> R.drawable.ic_tailscale_24px
        ConnectionType.DefaultCloud -> R.drawable.ic_round_cloud_24
        else -> null
    }?.let {
        Icon(
            painter = painterResource(it),
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = Color.Unspecified,
        )
    } ?: if (type == null) {
        CircularProgressIndicator(
            modifier = Modifier
                .size(24.dp)
                .padding(4.dp),
            color = colorResource(R.color.text_colored_background),
            strokeWidth = 2.dp,
        )
    } else {
        null
    }
}

@Preview()
@Composable
fun Preview() {
    // Preview wraps a single text line in the full screen, so it shows the banner and container
    // over sample content.
    OctoAppThemeForPreview {
        ControlsScreen(
            state = rememberControlsScreenState(),
        ) {
            Text("Hello")
        }
    }
}
