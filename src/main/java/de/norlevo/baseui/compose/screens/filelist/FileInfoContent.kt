/*
 * Shows a file's details in a horizontal pager and drives the start of its print. Page 0 scrolls
 * through the thumbnail, date, size and metadata groups; any other page shows the thumbnail large.
 * syncPagerState collapses the header once the pager heads for page 1. FileInfoPrintButton calls
 * onPrint, stores any answer other than PrintStarted as a pending question, shows a dialog or the
 * start settings sheet for it, and calls onPrint again with what the user chose.
 */
package de.norlevo.baseui.compose.screens.filelist

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.norlevo.baseui.R
import de.norlevo.baseui.compose.framework.components.OctoBottomSheet
import de.norlevo.baseui.compose.framework.components.OctoButton
import de.norlevo.baseui.compose.framework.components.OctoDialog
import de.norlevo.baseui.compose.framework.components.OctoErrorDialog
import de.norlevo.baseui.compose.framework.components.OctoPicassoImage
import de.norlevo.baseui.compose.framework.components.TextWithAnnotations
import de.norlevo.baseui.compose.framework.layout.CollapsibleHeaderScreenScope
import de.norlevo.baseui.compose.framework.locals.LocalNestedScrollConnection
import de.norlevo.baseui.compose.theme.OctoAppTheme
import de.norlevo.octoapp.engine.models.files.FileObject
import de.norlevo.octoapp.engine.models.files.PrintStartSettings
import de.norlevo.octoapp.sharedcommon.ext.format
import de.norlevo.octoapp.sharedcommon.ext.formatAsFileSize
import de.norlevo.octoapp.viewmodels.helper.startprint.StartPrintHelper

/**
 * A file's details on the first page (thumbnail, date and size, the details the printer gives) and
 * its preview on the second.
 */
@Composable
fun FileInfoContent(
    pagerState: PagerState,
    canStartPrint: Boolean,
    fileObject: FileObject.File,
) = HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { page ->
    if (page == 0) {
        // nestedScroll sits before verticalScroll, so this column's scrolling passes through the
        // enclosing header's connection. When none is provided, the local's default connection
        // consumes nothing.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .nestedScroll(LocalNestedScrollConnection.current)
                .verticalScroll(rememberScrollState())
                .padding(OctoAppTheme.dimens.margin2)
                // Room for the print button drawn over the bottom
                .padding(bottom = if (canStartPrint) OctoAppTheme.dimens.margin6 else 0.dp)
                .testTag("file-details"),
            verticalArrangement = Arrangement.spacedBy(OctoAppTheme.dimens.margin1),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(OctoAppTheme.dimens.margin2)) {
                OctoPicassoImage(
                    modifier = Modifier.size(100.dp).testTag("file-details:thumbnail"),
                    fallback = R.drawable.ic_round_print_24,
                    path = fileObject.mediumThumbnail?.path,
                )
                // A file without a size gets an empty second part.
                Text(
                    text = stringResource(R.string.x_y, fileObject.date.format(), fileObject.size?.formatAsFileSize() ?: ""),
                    style = OctoAppTheme.typography.base,
                    color = OctoAppTheme.colors.normalText,
                )
            }
            // Groups and their items keep the order the file gives them.
            fileObject.metadataGroups.forEach { group ->
                Text(text = group.name, style = OctoAppTheme.typography.subtitle, color = OctoAppTheme.colors.darkText)
                group.metadata.forEach { item ->
                    Row(horizontalArrangement = Arrangement.spacedBy(OctoAppTheme.dimens.margin1)) {
                        // Equal weights split the row in half between name and value; a missing
                        // value shows as empty text.
                        Text(text = item.name, style = OctoAppTheme.typography.base, color = OctoAppTheme.colors.lightText, modifier = Modifier.weight(1f))
                        TextWithAnnotations(text = item.value ?: "", style = OctoAppTheme.typography.base, color = OctoAppTheme.colors.normalText, modifier = Modifier.weight(1f))
                    }
                }
            }
        }
    } else {
        // Every page other than 0 shows the same thumbnail, filling the page.
        OctoPicassoImage(
            modifier = Modifier.fillMaxSize().padding(OctoAppTheme.dimens.margin2),
            fallback = R.drawable.ic_round_print_24,
            path = fileObject.mediumThumbnail?.path,
        )
    }
}

/**
 * The header stays collapsed once the preview page was opened, so the preview gets the room.
 */
fun syncPagerState(pagerState: PagerState, scope: CollapsibleHeaderScreenScope) {
    // targetPage changes as soon as a swipe heads for page 1, so the header collapses before the
    // page settles. With CollapsibleHeaderScreenScopeImpl this also sets its collapsed flag.
    // Nothing here expands the header again.
    if (pagerState.targetPage == 1) scope.collapse()
}

/**
 * Starts the print of [selectedFile]: what the printer still needs before it starts is asked in
 * turn (the loaded material, a running timelapse, the start settings it offers for the file), and
 * [onPrint] is called again with the answers.
 */
@Composable
fun FileInfoPrintButton(
    modifier: Modifier = Modifier,
    selectedFile: FileObject.File,
    onPrint: suspend (materialConfirmed: Boolean, timelapseConfirmed: Boolean, printStartSettings: PrintStartSettings) -> StartPrintHelper.Result,
) {
    // Keyed on selectedFile, so a different file drops the pending question and both
    // confirmations; the error is kept.
    val pending = remember(selectedFile) { mutableStateOf<StartPrintHelper.Result?>(null) }
    val materialConfirmed = remember(selectedFile) { mutableStateOf(false) }
    val timelapseConfirmed = remember(selectedFile) { mutableStateOf(false) }
    val error = remember { mutableStateOf<Throwable?>(null) }

    // Each call sends the current confirmations and the given settings. PrintStarted becomes null,
    // which closes whatever dialog is open; any other result replaces the pending one. On an
    // exception, pending keeps its old value and the error dialog shows.
    suspend fun print(settings: PrintStartSettings = PrintStartSettings()) = try {
        pending.value = onPrint(materialConfirmed.value, timelapseConfirmed.value, settings).takeUnless { it == StartPrintHelper.Result.PrintStarted }
    } catch (e: Exception) {
        error.value = e
    }

    // A new tap resets both confirmations, so every run starts asking from the beginning. Example
    // run: the tap gives MaterialConfirmationRequired. Confirming calls onPrint(true, false,
    // defaults) and gets TimelapseConfirmationRequired. Confirming again calls onPrint(true, true,
    // defaults) and gets PrintStartSettingsRequired. Starting from the sheet calls onPrint(true,
    // true, chosen) and gets PrintStarted, which clears pending.
    OctoButton(
        text = stringResource(R.string.file_manager___file_details___print_this_file),
        modifier = modifier.padding(OctoAppTheme.dimens.margin2),
        onClick = {
            materialConfirmed.value = false
            timelapseConfirmed.value = false
            print()
        },
    )

    when (val result = pending.value) {
        null, StartPrintHelper.Result.PrintStarted -> Unit
        // One dialog serves both confirmations; the result picks the message and which flag the
        // positive button sets before printing again.
        StartPrintHelper.Result.MaterialConfirmationRequired, StartPrintHelper.Result.TimelapseConfirmationRequired -> OctoDialog(
            title = null,
            message = stringResource(
                if (result == StartPrintHelper.Result.MaterialConfirmationRequired) R.string.file_manager___start_print___confirm_material
                else R.string.file_manager___start_print___confirm_timelapse
            ),
            positiveButton = stringResource(R.string.file_manager___file_details___print_this_file),
            negativeButton = stringResource(android.R.string.cancel),
            onPositive = {
                if (result == StartPrintHelper.Result.MaterialConfirmationRequired) materialConfirmed.value = true else timelapseConfirmed.value = true
                print()
            },
            // The positive action may already have asked the next question
            onDismissRequest = { if (pending.value == result) pending.value = null },
        )

        is StartPrintHelper.Result.PrintStartSettingsRequired -> StartSettingsSheet(
            settings = result.settings,
            onStart = { print(it) },
            onDismissRequest = { if (pending.value == result) pending.value = null },
        )
    }

    // Dismissing the error dialog clears the error.
    error.value?.let {
        OctoErrorDialog(throwable = it) { error.value = null }
    }
}

/**
 * Lets the user change the start settings the printer offered and starts the print with them;
 * edits live only in this sheet until the start button is pressed.
 */
@Composable
private fun StartSettingsSheet(
    settings: PrintStartSettings,
    onStart: suspend (PrintStartSettings) -> Unit,
    onDismissRequest: () -> Unit,
) = OctoBottomSheet(title = stringResource(R.string.file_manager___start_print___settings_title), onDismissRequest = onDismissRequest) {
    // A local copy of the offered list, reset when a different settings object arrives; each tap
    // swaps one entry for a new one.
    val chosen = remember(settings) { mutableStateOf(settings.settings) }
    settings.description?.let {
        Text(text = it, style = OctoAppTheme.typography.base, color = OctoAppTheme.colors.normalText, modifier = Modifier.padding(horizontal = OctoAppTheme.dimens.margin2))
    }
    // next is worked out before any tap. Example with options A, B and C: if B is active, (1 + 1)
    // % 3 = 2 gives C; if C is active, (2 + 1) % 3 wraps to A; a value matching no option gives
    // indexOfFirst -1 and so A.
    chosen.value.forEachIndexed { index, setting ->
        // A tap turns a toggle or moves to the next option
        val next: PrintStartSettings.Setting<*> = when (setting) {
            is PrintStartSettings.Setting.ToggleSetting -> setting.copy(value = !setting.value)
            is PrintStartSettings.Setting.RevolvingOptionSetting -> setting.copy(
                value = setting.options[(setting.options.indexOfFirst { it.value == setting.value } + 1) % setting.options.size].value
            )
        }
        // The tap writes a new list into the state, so the row redraws with next, and the
        // following tap advances from there.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxWidth()
                .clickable { chosen.value = chosen.value.toMutableList().also { it[index] = next } }
                .padding(horizontal = OctoAppTheme.dimens.margin2, vertical = OctoAppTheme.dimens.margin1)
                .testTag("start-print-setting:${setting.key}"),
        ) {
            TextWithAnnotations(text = setting.label, style = OctoAppTheme.typography.base, color = OctoAppTheme.colors.darkText, modifier = Modifier.weight(1f))
            // A value matching no option is shown as the raw value.
            when (setting) {
                is PrintStartSettings.Setting.ToggleSetting -> Switch(checked = setting.value, onCheckedChange = null)
                is PrintStartSettings.Setting.RevolvingOptionSetting -> TextWithAnnotations(
                    text = setting.options.firstOrNull { it.value == setting.value }?.label ?: setting.value,
                )
            }
        }
    }
    // onStart finishes its print before the sheet is dismissed. The dismiss handler clears pending
    // only if it still holds this request, so any new question that print raised stays on screen.
    OctoButton(
        text = stringResource(R.string.file_manager___file_details___print_this_file),
        modifier = Modifier.padding(OctoAppTheme.dimens.margin2).testTag("start-print-settings:start"),
        onClick = {
            onStart(settings.copy(settings = chosen.value))
            onDismissRequest()
        },
    )
}
