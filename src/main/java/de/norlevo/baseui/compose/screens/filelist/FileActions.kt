/*
 * Shows a bottom bar for copying or moving files between printer instances, with a paste prompt
 * while a file is waiting and a progress fill while a transfer runs. rememberFileActionsController
 * joins the view model's state flow, the chosen target path and the printer configurations of
 * source and target into one controller object. FileActionsBar reads that controller, usually from
 * LocalFileActionsController, and picks a sub-layout by the state's type. The target path must be
 * set on the controller before paste is called, or paste throws. The previews build a fake
 * controller over mocked configurations.
 */
package de.norlevo.baseui.compose.screens.filelist

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.constraintlayout.compose.Dimension
import androidx.lifecycle.viewmodel.compose.viewModel
import de.norlevo.baseui.R
import de.norlevo.baseui.compose.framework.components.OctoIconButton
import de.norlevo.baseui.compose.framework.helpers.rememberPrinterConfig
import de.norlevo.baseui.compose.framework.locals.LocalOctoPrint
import de.norlevo.baseui.compose.framework.modifiers.octoAppInsetsBottomPadding
import de.norlevo.baseui.compose.theme.OctoAppTheme
import de.norlevo.baseui.compose.theme.OctoAppThemeForPreview
import de.norlevo.octoapp.base.data.models.PrinterConfigurationV3
import de.norlevo.octoapp.viewmodels.FileActionsViewModelCore
import io.mockk.every
import io.mockk.mockk

/**
 * Has no usable default: reading this local with no provider above throws, so FileActionsBar with
 * its default controller only works under a provider.
 */
val LocalFileActionsController: ProvidableCompositionLocal<FileActionsController> = compositionLocalOf {
    throw IllegalStateException("No FileListCopyScope")
}

@Composable
fun rememberFileActionsController(): FileActionsController {
    // The view model comes from the nearest ViewModelStoreOwner, so the copy or cut state outlives
    // recompositions of this function.
    val model = viewModel(modelClass = FileActionsViewModel::class.java)
    // The id of the current instance is the fallback for both the source and the target instance
    // below.
    val localInstanceId = LocalOctoPrint.current.id
    val stateFlow = model.state.collectAsState()
    // Holds the paste target. It stays null until something sets activePath, and it is remembered
    // on its own, so rebuilding the controller keeps it.
    val activePathState = remember { mutableStateOf<FileActionsController.Path?>(null) }
    // The target configuration follows the active path's instance, or the current instance when no
    // path is set; assigning activePath therefore changes which configuration is loaded here.
    val destinationConfigState = rememberPrinterConfig(instanceId = activePathState.value?.instanceId ?: localInstanceId)
    val state = stateFlow.value
    // The copied file's instance is known only in ReadyToPaste; in any other state the source
    // falls back to the current instance.
    val sourceInstanceId = (state as? FileActionsViewModelCore.State.ReadyToPaste)?.instanceId ?: localInstanceId
    val sourceConfigState = rememberPrinterConfig(instanceId = sourceInstanceId)
    // The object is rebuilt only when one of these keys changes; its getters read the state
    // holders on each access, so it still returns current values between rebuilds.
    return remember(model, stateFlow, sourceConfigState, destinationConfigState) {
        object : FileActionsController {
            /**
             * Delegating to activePathState makes a write to activePath trigger recomposition and
             * the target configuration lookup above.
             */
            override var activePath: FileActionsController.Path? by activePathState
            override val state: FileActionsViewModelCore.State get() = stateFlow.value
            override val sourceConfig: PrinterConfigurationV3? get() = sourceConfigState.value
            override val destinationConfig: PrinterConfigurationV3? get() = destinationConfigState.value

            override fun cancel() = model.cancel()
            override fun copy(instanceId: String, path: String, display: String) = model.copy(instanceId, path, display)
            override fun cut(instanceId: String, path: String, display: String) = model.cut(instanceId, path, display)
            override fun paste() {
                // Throws IllegalArgumentException when no target path was set, and nothing is sent
                // to the model in that case.
                val path = requireNotNull(activePathState.value) { "Pasted without target path" }
                model.paste(path.instanceId, path.path)
            }
        }
    }
}

@Composable
fun FileActionsBar(
    modifier: Modifier = Modifier,
    placeholder: Boolean = false,
    controller: FileActionsController = LocalFileActionsController.current,
) {
    // Only the top corners are rounded, so the bar has a square bottom edge.
    val shape = RoundedCornerShape(OctoAppTheme.dimens.margin1, OctoAppTheme.dimens.margin1, 0.0.dp, 0.0.dp)
    val state = controller.state

    // contentKey uses the state's class, so moving between two Loading values (for example 0.4 to
    // 0.5) keeps the same content without a fade, while ReadyToPaste to Loading cross-fades.
    AnimatedContent(
        modifier = modifier
            // A placeholder keeps its space in the layout but stays invisible
            .alpha(if (placeholder) 0f else 1f)
            .fillMaxWidth()
            .shadow(15.dp, shape)
            .clip(shape)
            .background(
                color = OctoAppTheme.colors.accent,
            ),
        targetState = state,
        transitionSpec = { fadeIn() togetherWith fadeOut() },
        contentKey = { it.javaClass },
        contentAlignment = Alignment.BottomCenter
    ) { state ->
        when (state) {
            is FileActionsViewModelCore.State.ReadyToPaste -> {
                // A ReadyToPaste state shows the file name, the paste and cancel buttons, and
                // possibly the source and target labels.
                PasteState(
                    paste = state,
                    controller = controller
                )
            }

            is FileActionsViewModelCore.State.Loading -> {
                // A Loading state shows a progress fill and, part way through, the progress text.
                LoadingState(
                    loading = state
                )
            }

            else -> Spacer(
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
}

@Composable
private fun LoadingState(
    modifier: Modifier = Modifier,
    loading: FileActionsViewModelCore.State.Loading,
) {
    // Animating the value lets the fill grow smoothly between progress updates rather than
    // jumping.
    val progress by animateFloatAsState(targetValue = loading.progress)
    val backgroundColor = OctoAppTheme.colors.textColoredBackground.copy(alpha = 0.2f)

    // The text is hidden at exactly 0 and exactly 1: progress 0.4 with display "40%" shows "40%",
    // while progress 0 maps to null and shows nothing. Keying on nullness animates only its
    // appearance and disappearance, not changes of the text itself.
    AnimatedContent(
        modifier = modifier
            .fillMaxWidth()
            .drawBehind {
                // Background fill grows with the progress
                drawRect(
                    color = backgroundColor,
                    size = size.copy(width = size.width * progress),
                )
            }
            .octoAppInsetsBottomPadding()
            .padding(OctoAppTheme.dimens.margin2),
        targetState = loading
            .takeUnless { it.progress == 0f || it.progress == 1f }
            ?.display,
        contentKey = { it != null },
    ) {
        // Null content draws nothing, but the padding still keeps the bar's height.
        if (it != null) {
            Text(
                text = it,
                style = OctoAppTheme.typography.labelSmall,
                color = OctoAppTheme.colors.textColoredBackground.copy(alpha = 0.8f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                modifier = Modifier
            )
        }
    }
}

@Composable
private fun PasteState(
    paste: FileActionsViewModelCore.State.ReadyToPaste,
    controller: FileActionsController,
) {
    // Until the target configuration is loaded, the bar draws an empty full-width row with no
    // buttons, so paste cannot be pressed yet.
    if (controller.destinationConfig == null) {
        Spacer(Modifier.fillMaxWidth())
        return
    }

    ConstraintLayout(
        modifier = Modifier
            .octoAppInsetsBottomPadding()
            .fillMaxWidth()
            .padding(start = OctoAppTheme.dimens.margin2),
        content = {
            val (text, buttons) = createRefs()

            Column(
                modifier = Modifier
                    .padding(vertical = OctoAppTheme.dimens.margin12)
                    .padding(end = OctoAppTheme.dimens.margin1)
                    .constrainAs(text) {
                        // The text column ends at the buttons and fills the space up to them, so
                        // a long name wraps and then ellipsizes instead of running under them.
                        centerVerticallyTo(parent)
                        start.linkTo(parent.start)
                        end.linkTo(buttons.start)
                        width = Dimension.fillToConstraints
                    },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The file name may take two lines before it is cut with an ellipsis.
                Text(
                    text = paste.display,
                    color = OctoAppTheme.colors.textColoredBackground,
                    style = OctoAppTheme.typography.label,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )

                // Only shown when pasting onto a different instance than the source
                AnimatedVisibility(
                    visible = paste.instanceId != controller.activePath?.instanceId,
                ) {
                    // The labels are the printers' labels. A missing configuration yields an
                    // empty label, not a crash.
                    RemoteCopyIndicator(
                        sourceLabel = controller.sourceConfig?.label.orEmpty(),
                        destinationLabel = controller.destinationConfig?.label.orEmpty(),
                    )
                }
            }

            Buttons(
                modifier = Modifier
                    .padding(end = OctoAppTheme.dimens.margin1)
                    .constrainAs(buttons) {
                        // Linking top and bottom to the parent centres the buttons vertically, and
                        // they are pinned to the end edge.
                        top.linkTo(parent.top)
                        bottom.linkTo(parent.bottom)
                        end.linkTo(parent.end)
                    },
                controller = controller,
            )
        },
    )
}

@Composable
private fun Buttons(
    modifier: Modifier = Modifier,
    controller: FileActionsController,
) {
    // Paste comes first and cancel second, left to right.
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Pressing this calls controller.paste, which throws if no target path is set.
        OctoIconButton(
            painter = painterResource(R.drawable.ic_round_content_paste_24),
            contentDescription = stringResource(R.string.file_manager___file_list___paste_here),
            iconColor = OctoAppTheme.colors.textColoredBackground,
            onClick = { controller.paste() },
        )

        // Cancel goes to the model's cancel and leaves activePath unchanged.
        OctoIconButton(
            painter = painterResource(R.drawable.ic_round_close_24),
            contentDescription = stringResource(R.string.file_manager___file_list___cancel_paste),
            iconColor = OctoAppTheme.colors.textColoredBackground,
            onClick = { controller.cancel() },
        )
    }
}

@Composable
private fun RemoteCopyIndicator(
    modifier: Modifier = Modifier,
    sourceLabel: String,
    destinationLabel: String,
) {
    // RoundedCornerShape(50) rounds each corner by 50 percent, which gives a pill around the
    // labels.
    Row(
        modifier = modifier
            .padding(top = OctoAppTheme.dimens.margin01)
            .background(
                color = OctoAppTheme.colors.textColoredBackground.copy(alpha = 0.2f),
                shape = RoundedCornerShape(50),
            )
            .padding(horizontal = OctoAppTheme.dimens.margin1, vertical = OctoAppTheme.dimens.margin0)
    ) {
        // The two labels and the icon share this dimmed color.
        val color = OctoAppTheme.colors.textColoredBackground.copy(alpha = 0.8f)
        Text(
            color = color,
            text = sourceLabel,
            style = OctoAppTheme.typography.labelSmall,
            modifier = Modifier,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // The icon only separates the two labels, so it has no content description and screen
        // readers skip it.
        Icon(
            painter = painterResource(R.drawable.ic_round_settings_ethernet_24),
            contentDescription = null,
            modifier = Modifier
                .padding(horizontal = OctoAppTheme.dimens.margin01)
                .size(14.dp),
            tint = color,
        )
        Text(
            color = color,
            text = destinationLabel,
            style = OctoAppTheme.typography.labelSmall,
            modifier = Modifier,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

/**
 * The default state is a move from instance "a" at path "/", with a long name that shows the
 * two-line wrap.
 */
@Composable
private fun Preview(
    path: FileActionsController.Path,
    state: FileActionsViewModelCore.State = FileActionsViewModelCore.State.ReadyToPaste(
        "Some file with long name that should break.gcode",
        FileActionsViewModelCore.CopyMode.Move,
        "a",
        "/",
    ),
) {
    val previewState = state
    OctoAppThemeForPreview {
        // A plain object stands in for the view model; its actions do nothing and its state is
        // fixed.
        val bpController = object : FileActionsController {
            override var activePath: FileActionsController.Path? = path
            override val state: FileActionsViewModelCore.State
                get() = previewState
            override val destinationConfig: PrinterConfigurationV3
                get() = mockk {
                    // Both the id and the label of the mocked configuration equal the active
                    // path's instance id, or "foo" when no path is set.
                    every { id } returns (activePath?.instanceId ?: "foo")
                    every { label } returns (activePath?.instanceId ?: "foo")
                }
            // Source and target share one mocked configuration, so the labels on each side of the
            // indicator are the same.
            override val sourceConfig get() = destinationConfig

            override fun copy(instanceId: String, path: String, display: String) {}

            override fun cut(instanceId: String, path: String, display: String) {}

            override fun paste() {}

            override fun cancel() {}
        }
        FileActionsBar(
            controller = bpController
        )
    }
}

/**
 * Target instance "a" equals the state's instance "a", so the source and target labels stay
 * hidden.
 */
@Composable
private fun PreviewLocal() = Preview(path = FileActionsController.Path("a", "/"))

/**
 * Target instance "b" differs from "a", so the indicator shows, reading "b" on both sides because
 * the source configuration is the target's.
 */
@Composable
private fun PreviewRemote() = Preview(path = FileActionsController.Path("b", "/"))

/**
 * At progress 0.4 the fill covers 40 percent of the width and the text "40%" is visible.
 */
@Composable
private fun PreviewLoading() = Preview(
    path = FileActionsController.Path("b", "/"),
    state = FileActionsViewModelCore.State.Loading(
        display = "40%",
        progress = 0.4f
    )
)

/**
 * At progress 0 the fill has zero width and the text is hidden.
 */
@Composable
private fun PreviewLoading0() = Preview(
    path = FileActionsController.Path("b", "/"),
    state = FileActionsViewModelCore.State.Loading(
        display = "0%",
        progress = 0f
    )
)
