/*
 * Shows one path of a printer's file storage, either as a folder listing or as a single file's
 * details with info and preview tabs, plus a floating print button. rememberFileListController
 * connects FileListScreen to FileListViewModel. It reads composition locals, keys the view model
 * by instance id, starts a non-forced load whenever the path changes, and returns a
 * FileListController whose getters read Compose State on every access. FileListScreen depends only
 * on that interface, so the previews at the end drive it with fixed values. The pager state and
 * the last shown file live in FileListScreen and are shared between the scaffold content and the
 * print button drawn over it.
 */
package de.norlevo.baseui.compose.screens.filelist

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.lifecycle.viewmodel.compose.viewModel
import de.norlevo.baseui.R
import de.norlevo.baseui.compose.framework.components.OctoErrorDisplay
import de.norlevo.baseui.compose.framework.components.OctoTabRow
import de.norlevo.baseui.compose.framework.helpers.asAnnotatedString
import de.norlevo.baseui.compose.framework.helpers.rememberMenuSheetState
import de.norlevo.baseui.compose.framework.helpers.rememberPrinterConfig
import de.norlevo.baseui.compose.framework.layout.CollapsibleHeaderScreenScaffold
import de.norlevo.baseui.compose.framework.layout.StateBox
import de.norlevo.baseui.compose.framework.locals.LocalOctoPrint
import de.norlevo.baseui.compose.framework.modifiers.octoAppInsetsPadding
import de.norlevo.baseui.compose.theme.LocalNavController
import de.norlevo.baseui.compose.theme.LocalOctoActivity
import de.norlevo.baseui.compose.theme.OctoAppTheme
import de.norlevo.baseui.compose.theme.OctoAppThemeForPreview
import de.norlevo.octoapp.base.billing.BillingManager
import de.norlevo.octoapp.base.data.models.PrinterConfigurationV3
import de.norlevo.octoapp.base.ext.toHtml
import de.norlevo.octoapp.base.utils.FlowState
import de.norlevo.octoapp.engine.models.files.FileObject
import de.norlevo.octoapp.engine.models.files.FileOrigin
import de.norlevo.octoapp.engine.models.files.PrintStartSettings
import de.norlevo.octoapp.menu.files.AddItemMenu
import de.norlevo.octoapp.menu.files.SelectInstanceForFilesMenu
import de.norlevo.octoapp.viewmodels.helper.startprint.StartPrintHelper
import io.ktor.http.Url
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant

/**
 * Draws the scaffold and, on top of it in the same Box, the print button aligned to the bottom;
 * the button is a sibling of the scaffold, not part of its content, so it floats over the
 * scrolling list.
 */
@Composable
fun FileListScreen(controller: FileListController) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Two pages in the same order as the Tabs options: index 0 is info, index 1 is preview.
        // The state is created above the scaffold because the tab row, the content and the print
        // button all read it.
        val pagerState = rememberPagerState(initialPage = 0) { 2 }

        // File whose print button is shown below the content
        var selectedFile by remember { mutableStateOf<FileObject.File?>(null) }

        // Everything below reads the instance from the controller's config. In
        // rememberFileListController that getter throws IllegalArgumentException while the printer
        // configuration is still null, so the screen needs a loaded config before composing.
        CompositionLocalProvider(LocalOctoPrint provides controller.config) {
            // StateBox treats a folder whose children are null or empty as empty and shows
            // EmptyContent for it; a file is never empty. Pull to refresh is off, so reload runs
            // only through onRetry.
            CollapsibleHeaderScreenScaffold(
                header = { Header(controller = controller) },
                tabs = {
                    if (controller.isFolder) {
                        // Folders get list options in the tab slot; only a single file gets the
                        // info and preview tabs.
                        FileListOptions(
                            controller = controller,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = OctoAppTheme.dimens.margin2)
                        )
                    } else {
                        Tabs(pagerState = pagerState)
                    }
                },
                content = {
                    LaunchedEffect(pagerState.targetPage) {
                        // Keyed on targetPage, so every page change cancels the running effect and
                        // starts a new one with the scaffold's receiver passed along.
                        syncPagerState(pagerState, this@CollapsibleHeaderScreenScaffold)
                    }
                    StateBox(
                        state = controller.state,
                        modifier = Modifier.fillMaxSize(),
                        onRetry = { controller.reload() },
                        enablePullToRefresh = false,
                        isEmpty = { it is FileObject.Folder && it.children.isNullOrEmpty() },
                        emptyContent = {
                            EmptyContent(path = controller.path)
                        },
                    ) { state ->
                        when (state) {
                            is FileObject.File -> FileInfoContent(
                                pagerState = pagerState,
                                canStartPrint = controller.canStartPrint,
                                fileObject = state,
                            ).also {
                                // Stores the displayed file for the print button outside the
                                // scaffold. Keyed on the file object, so a newly loaded file
                                // replaces the stored one.
                                LaunchedEffect(state) {
                                    selectedFile = state
                                }
                            }

                            is FileObject.Folder -> FileListContent(
                                informAboutThumbnails = controller.informAboutThumbnails,
                                dismissThumbnailInformation = controller::dismissThumbnailInformation,
                                folder = state,
                                onRetry = controller::reload
                            )
                        }
                    }
                },
            )
        }

        // The target is null unless printing is allowed and the pager is on page 0. For example,
        // swiping to the preview tab (page 1) switches the target to null and animates the button
        // out into a Spacer.
        AnimatedContent(
            targetState = if (controller.canStartPrint && pagerState.currentPage == 0) selectedFile else null,
            modifier = Modifier
                .octoAppInsetsPadding(right = true)
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
        ) {
            // The composable call inside let returns Unit, which is not null, so the Spacer branch
            // runs only when the target itself is null.
            it?.let {
                FileInfoPrintButton(
                    Modifier.testTag("file-list:start-print"),
                    selectedFile = it,
                    onPrint = controller::startPrint
                )
            } ?: Spacer(modifier = Modifier.fillMaxWidth())
        }
    }
}

/**
 * Builds the controller for one path of the current instance. The path, the display hint and
 * isFolder are the navigation arguments; the loaded object takes precedence over the hints once it
 * is Ready.
 */
@Composable
fun rememberFileListController(
    path: String,
    display: String?,
    isFolder: Boolean,
): FileListController {
    // The activity is nullable here and is only used in the "add-new" branch below.
    val activity = LocalOctoActivity.current
    val fileActions = LocalFileActionsController.current
    val instance = LocalOctoPrint.current
    val navController = LocalNavController.current
    // Kept as State and read through .value inside the controller, so a configuration that arrives
    // later shows up without rebuilding the controller.
    val config = rememberPrinterConfig(instance.id)
    // Starts as false, so the instance picker stays disabled until the billing flow emits.
    // remember without keys keeps the same flow across recompositions.
    val quickSwitchEnabled by remember { BillingManager.isFeatureEnabledFlow("quick_switch") }.collectAsState(false)
    // The callback is remembered with activity and navController as keys, so a new activity or nav
    // controller gives a new callback.
    val instanceSwitchMenu = rememberMenuSheetState(
        onSelectCallback = remember(activity, navController) {
            {
                // null means nothing was selected. "add-new" is handled by the activity. Any other
                // value is the link to the file manager of the instance picked.
                when (it) {
                    // null means nothing was picked, so nothing happens.
                    null -> Unit
                    "add-new" -> {
                        // The safe call skips this entirely when no activity is present.
                        activity?.enforceAllowAutomaticNavigationFromCurrentDestination()
                        // Each branch ends in Unit so the lambda has the same result type on every
                        // path.
                        Unit
                    }

                    else -> {
                        // Only the encoded path and query of the picked link go to the nav
                        // controller; scheme and host are dropped.
                        navController().navigate(Url(it).encodedPathAndQuery)
                        Unit
                    }
                }
            }
        },
        menuBuilder = remember(instance.id) {
            {
                // Remembered per instance id, so switching instance builds a menu for the new one.
                SelectInstanceForFilesMenu(
                    instanceId = instance.id
                )
            }
        }
    )

    // Publishes the current folder to the shared file actions controller; on a file screen it
    // clears it to null. It reruns when the path, the instance or the hint changes.
    LaunchedEffect(path, instance.id, isFolder) {
        fileActions.activePath = if (isFolder) FileActionsController.Path(instance.id, path) else null
    }

    // Keyed by instance id, so each instance gets its own view model in the owner's store, built
    // by the factory with that id.
    val fileListViewModel = viewModel<FileListViewModel>(
        key = instance.id,
        factory = FileListViewModel.Factory(instance.id)
    )
    // Both flows are kept as State objects rather than delegated values, so the remembered
    // controller reads the latest value on each access instead of capturing one snapshot.
    val viewModelState = fileListViewModel.state.collectAsState()
    val informAboutThumbnails = fileListViewModel.informAboutThumbnails.collectAsState()

    // Non-forced load on first composition and on each new path or view model. isFolder is read
    // when the effect starts but is not one of its keys.
    LaunchedEffect(path, fileListViewModel) {
        fileListViewModel.loadFiles(
            path = path,
            forceReload = false,
            isFolder = isFolder,
        )
    }

    // The State objects passed as keys stay the same across emissions, so in practice the object
    // is rebuilt only when the view model or the config State changes. path, display and isFolder
    // are captured when it is built.
    return remember(fileListViewModel, viewModelState, informAboutThumbnails, config) {
        object : FileListController {
            /**
             * Inside the getter, path resolves to the function parameter, because local variables
             * take precedence over members of the object; the getter does not call itself.
             */
            override val path: String
                get() = path

            /**
             * As with path, this name resolves to the local State collected above, not to the
             * property itself.
             */
            override val informAboutThumbnails: Boolean
                get() = informAboutThumbnails.value

            /**
             * Resolves to the outer config State. A null value throws, which is why the screen
             * provides this config only once it exists.
             */
            override val config: PrinterConfigurationV3
                get() = config.value ?: throw IllegalArgumentException("Missing instance for ${instance.id}")

            /**
             * Once the object has loaded, its type decides; before that, the navigation hint does.
             * For example, a hint of true with a loaded FileObject.File gives false.
             */
            override val isFolder: Boolean
                get() = (viewModelState.value.state as? FlowState.Ready<out FileObject>)?.data
                    ?.let { it is FileObject.Folder }
                    ?: isFolder

            /**
             * Falls back in three steps, skipping blank values and "/". For example, with no
             * display and path "models/part.gcode", the last segment gives "part.gcode". With path
             * "/", splitting gives two empty strings, so the printer label is used, and it throws
             * if config is null.
             */
            override val objectName: String
                get() = ((viewModelState.value.state as? FlowState.Ready<out FileObject>)?.data?.display ?: display)
                    ?.takeIf { it.isNotBlank() && it != "/" }
                    ?: path.split("/").lastOrNull()
                        ?.takeIf { it.isNotBlank() && it != "/" }
                    ?: config.value!!.label

            /**
             * Loading, error or ready, exactly as the view model reports it.
             */
            override val state: FlowState<out FileObject>
                get() = viewModelState.value.state

            /**
             * Only the root folder offers the instance picker, and only with the billing feature
             * enabled. quickSwitchEnabled is a delegated local, so each read goes through its
             * State.
             */
            override val canSwitchInstance: Boolean
                get() = quickSwitchEnabled && path == "/"

            /**
             * Decided by the view model; FileListScreen also requires page 0 before it shows the
             * button.
             */
            override val canStartPrint: Boolean
                get() = viewModelState.value.canStartPrint

            /**
             * Suspends until a fresh Ready state is reached, so a caller such as StateBox's
             * onRetry stays busy for the whole reload.
             */
            override suspend fun reload() {
                fileListViewModel.loadFiles(
                    path = path,
                    forceReload = true,
                    isFolder = isFolder,
                )

                // first checks the current value right away, so a Ready state left over from the
                // earlier load would end the wait at once; the delay gives the forced load time to
                // replace it.
                delay(1.seconds)

                // Wait for ready state
                fileListViewModel.state.first { it.state is FlowState.Ready<*> }
            }

            /**
             * Opens the sheet built by SelectInstanceForFilesMenu; the selection is handled by the
             * callback above.
             */
            override fun showInstancePicker() {
                instanceSwitchMenu.show()
            }

            override fun dismissThumbnailInformation() {
                fileListViewModel.dismissThumbnailInformation()
            }

            /**
             * Passes the confirmation flags and settings straight through and returns the helper's
             * result unchanged.
             */
            override suspend fun startPrint(
                materialConfirmed: Boolean,
                timelapseConfirmed: Boolean,
                printStartSettings: PrintStartSettings
            ): StartPrintHelper.Result = fileListViewModel.startPrint(
                materialConfirmed = materialConfirmed,
                timelapseConfirmed = timelapseConfirmed,
                printStartSettings = printStartSettings
            )
        }
    }
}

/**
 * Info and preview tabs bound to the pager. The option order must match the page indices used in
 * FileListScreen.
 */
@Composable
private fun Tabs(
    modifier: Modifier = Modifier,
    pagerState: PagerState,
) {
    // Uses targetPage instead of currentPage, so the highlighted tab moves to the destination as
    // soon as a swipe or animation starts.
    val selectedTab = pagerState.targetPage
    // Remembered per pager state so OctoTabRow gets a stable callback; the scroll is animated,
    // which is why the callback suspends.
    val onTabSelected: suspend (Int) -> Unit = remember(pagerState) {
        {
            pagerState.animateScrollToPage(it)
        }
    }
    // The modifier order gives outer padding, then a pill-shaped background, then inner padding
    // between the pill and the tabs.
    OctoTabRow(
        selectedIndex = selectedTab,
        onSelection = onTabSelected,
        options = listOf(
            stringResource(id = R.string.file_manager___file_details___tab_info),
            stringResource(id = R.string.file_manager___file_details___tab_preview),
        ),
        modifier = modifier
            .padding(horizontal = OctoAppTheme.dimens.margin2, vertical = OctoAppTheme.dimens.margin1)
            .background(OctoAppTheme.colors.inputBackgroundAlternative, RoundedCornerShape(50))
            .padding(OctoAppTheme.dimens.margin0),
    )
}

/**
 * Centered title of the collapsible header, clipped to its bounds.
 */
@Composable
private fun Header(
    modifier: Modifier = Modifier,
    controller: FileListController
) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = modifier
            .clip(RectangleShape)
            .fillMaxWidth()
            .padding(
                horizontal = OctoAppTheme.dimens.margin2
            )
            .padding(
                top = OctoAppTheme.dimens.margin3,
                bottom = OctoAppTheme.dimens.margin2,
            )
    ) {
        // The name comes from the controller's fallback chain and is cut with an ellipsis after
        // two lines.
        Text(
            controller.objectName,
            modifier = Modifier.testTag("file-list:title"),
            style = OctoAppTheme.typography.titleBig,
            color = OctoAppTheme.colors.darkText,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
    }
}

/**
 * Shown for an empty folder. Its action opens the add item menu for this folder's path on the
 * current instance.
 */
@Composable
private fun EmptyContent(
    modifier: Modifier = Modifier,
    path: String
) {
    val instance = LocalOctoPrint.current

    // The menu builder is rebuilt when the instance or the path changes, so uploads go to the
    // folder on screen.
    val addItemMenuState = rememberMenuSheetState(
        menuBuilder = remember(instance.id, path) {
            {
                AddItemMenu(
                    instanceId = instance.id,
                    path = path,
                )
            }
        })

    // The subtitle is filled with the instance label and passed through toHtml before becoming an
    // annotated string, so markup in the string resource is rendered.
    OctoErrorDisplay(
        modifier = modifier
            .padding(top = OctoAppTheme.dimens.margin5)
            .padding(horizontal = OctoAppTheme.dimens.margin2),
        title = stringResource(id = R.string.file_manager___file_list___no_files_in_folder).asAnnotatedString(),
        text = stringResource(
            id = R.string.file_manager___file_list___no_files_on_octoprint_subtitle,
            LocalOctoPrint.current.label
        ).toHtml().asAnnotatedString(),
        actionButtonLabel = stringResource(id = R.string.file_manager___file_list___upload_file),
        onActionButtonTapped = addItemMenuState::show,
    )
}

/**
 * Drives FileListScreen with a fixed controller. config is taken from the preview theme's
 * LocalOctoPrint, and startPrint throws NotImplementedError if it is ever called in a preview.
 */
@Composable
private fun BasePreview(
    objectName: String = "Test",
    isFolder: Boolean = true,
    canStartPrint: Boolean = true,
    state: FlowState<out FileObject>
) {
    OctoAppThemeForPreview {
        val instance = LocalOctoPrint.current
        FileListScreen(
            controller = object : FileListController {
                override val path = "/"
                override val informAboutThumbnails = false
                override val config = instance
                override val isFolder = isFolder
                override val objectName = objectName
                override val state = state
                override val canSwitchInstance = false
                override val canStartPrint = canStartPrint
                override suspend fun reload() = Unit
                override fun showInstancePicker() = Unit
                override fun dismissThumbnailInformation() = Unit
                override suspend fun startPrint(
                    materialConfirmed: Boolean,
                    timelapseConfirmed: Boolean,
                    printStartSettings: PrintStartSettings
                ): StartPrintHelper.Result = TODO()
            }
        )
    }
}

/**
 * The type argument only fits FlowState<out FileObject>; the loading state itself carries no
 * object.
 */
@Preview
@Composable
private fun PreviewFolderLoading() = BasePreview(state = FlowState.Loading<FileObject.File>())

/**
 * isFolder false puts the info and preview tabs in the tab slot while loading.
 */
@Preview
@Composable
private fun PreviewFileLoading() = BasePreview(isFolder = false, state = FlowState.Loading<FileObject.File>())

/**
 * A folder whose load failed; StateBox shows its error view with retry.
 */
@Preview
@Composable
private fun PreviewFolderError() = BasePreview(state = FlowState.Error<FileObject.File>(Exception()))

/**
 * The same error state, shown with the file tabs.
 */
@Preview
@Composable
private fun PreviewFileError() = BasePreview(isFolder = false, state = FlowState.Error<FileObject.File>(Exception()))

/**
 * Empty children make StateBox's isEmpty check true, so EmptyContent and its upload action appear.
 */
@Preview
@Composable
private fun PreviewFolderEmpty() = BasePreview(
    state = FlowState.Ready<FileObject.Folder>(
        FileObject.Folder(
            name = "Test",
            origin = FileOrigin.Gcode,
            path = "some/path/test",
            display = "Test Display",
            children = emptyList()
        )
    )
)

/**
 * A folder with one empty subfolder and two files; the second file's long display name tests
 * wrapping and truncation in the list.
 */
@Preview
@Composable
private fun PreviewFolder() = BasePreview(
    state = FlowState.Ready<FileObject.Folder>(
        FileObject.Folder(
            name = "Test",
            origin = FileOrigin.Gcode,
            path = "some/path/test0",
            display = "Test Display",
            children = listOf(
                FileObject.Folder(
                    name = "Test 2",
                    origin = FileOrigin.Gcode,
                    path = "some/path/test1",
                    display = "Test Display",
                    children = emptyList(),
                ),
                FileObject.File(
                    name = "Test 2",
                    origin = FileOrigin.Gcode,
                    path = "some/path/test2",
                    size = 3434L,
                    display = "File to print.gcode",
                    date = Instant.fromEpochMilliseconds(38463264892)
                ),
                FileObject.File(
                    name = "Test 2",
                    origin = FileOrigin.Gcode,
                    path = "some/path/test3",
                    size = 3434L,
                    display = "File to print with really long title that should break and be truncated eventually " +
                            "but not yet because we have so much space to show file names.gcode",
                    date = Instant.fromEpochMilliseconds(38463264892)
                ),
            )
        )
    )
)

/**
 * A single file with two metadata groups, some values long enough to wrap, shown under the info
 * tab with the print button visible on page 0.
 */
@Preview
@Composable
private fun PreviewFile() = BasePreview(
    isFolder = false,
    state = FlowState.Ready<FileObject.File>(
        FileObject.File(
            name = "Test",
            origin = FileOrigin.Gcode,
            path = "some/path/test",
            size = 3434L,
            display = "File to print.gcode",
            metadataGroups = listOf(
                FileObject.File.MetadataGroup(
                    name = "Group A",
                    id = "a",
                    metadata = listOf(
                        FileObject.File.MetadataItem(
                            id = "1",
                            name = "Test",
                            value = "Value",
                        ),
                        FileObject.File.MetadataItem(
                            id = "2",
                            name = "Test 2",
                            value = "Value",
                        ),
                        FileObject.File.MetadataItem(
                            id = "3",
                            name = "Test 3",
                            value = "Value that is so long it will break into multiple lines but will not be truncated because we are not monsters and want all content to be equally visible",
                        )
                    )
                ),
                FileObject.File.MetadataGroup(
                    name = "Group B",
                    id = "B",
                    metadata = listOf(
                        FileObject.File.MetadataItem(
                            id = "b:1",
                            name = "Test",
                            value = "Value",
                        ),
                        FileObject.File.MetadataItem(
                            id = "b:2",
                            name = "Test 2",
                            value = "Value",
                        ),
                        FileObject.File.MetadataItem(
                            id = "b:3",
                            name = "Test 3",
                            value = "Value that is so long it will break into multiple lines but will not be truncated because we are not monsters and want all content to be equally visible",
                        )
                    )
                )
            )
        )
    )
)
