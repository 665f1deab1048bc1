/*
 * Shows a search field and, below it, what the printer's file search found. Each keystroke goes to
 * a FileSearchViewModel kept per printer instance, and its state flows back through a StateBox
 * into a list of FileListItem rows. Scrolling the list hides the soft keyboard by passing through
 * the nested scroll connection the screen gets from its parent.
 */
package de.norlevo.baseui.compose.screens.filelist

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel
import de.norlevo.baseui.R
import de.norlevo.baseui.compose.framework.components.OctoInputField
import de.norlevo.baseui.compose.framework.layout.StateBox
import de.norlevo.baseui.compose.framework.locals.LocalNestedScrollConnection
import de.norlevo.baseui.compose.framework.locals.LocalOctoPrint
import de.norlevo.baseui.compose.theme.OctoAppTheme
import de.norlevo.octoapp.viewmodels.FileSearchViewModelCore

/**
 * A search field over the printer's whole file tree; the folders and files found are listed as in
 * the file list.
 */
@Composable
fun FileSearchScreen() {
    // The instance comes from LocalOctoPrint, which the caller must provide, and it also keys the
    // view model so each printer keeps its own search.
    val instanceId = LocalOctoPrint.current.id
    val viewModel = viewModel<FileSearchViewModel>(key = instanceId, factory = FileSearchViewModel.Factory(instanceId))
    val state by viewModel.state.collectAsState()
    // The typed term lives only in the composition, so it is lost when the composable leaves it.
    val term = remember { mutableStateOf("") }

    Column(modifier = Modifier.fillMaxSize().background(OctoAppTheme.colors.windowBackground)) {
        // The field shows term, so term is updated before search runs with the same text.
        OctoInputField(
            value = term.value,
            onValueChange = {
                term.value = it
                viewModel.search(it)
            },
            modifier = Modifier.padding(OctoAppTheme.dimens.margin2).testTag("file-search:input"),
            label = stringResource(R.string.file_manager___search___hint),
        )
        // A result with neither files nor folders counts as empty and shows nothing, and pull to
        // refresh is off.
        StateBox(
            state = state,
            enablePullToRefresh = false,
            isEmpty = { it.files.isEmpty() && it.folders.isEmpty() },
            emptyContent = {},
        ) { searchResult ->
            SearchResults(searchResult)
        }
    }
}

@Composable
private fun SearchResults(searchResult: FileSearchViewModelCore.SearchResult) {
    val keyboardController = LocalSoftwareKeyboardController.current
    val listState = rememberLazyListState()
    val parentNestedScrollConnection = LocalNestedScrollConnection.current
    // Hides the keyboard as soon as the list gets scrolled
    val connection = object : NestedScrollConnection by parentNestedScrollConnection {
        // Every other scroll callback goes straight to the parent connection; only this one adds
        // hiding the keyboard, which is skipped when no controller is present.
        override fun onPreScroll(
            available: Offset,
            source: NestedScrollSource,
        ): Offset {
            keyboardController?.hide()
            return parentNestedScrollConnection.onPreScroll(
                available,
                source,
            )
        }
    }
    LazyColumn(
        modifier = Modifier.nestedScroll(connection),
        state = listState,
        content = remember(searchResult) {
            fun LazyListScope.() {
                val base = searchResult.files
                val result = searchResult.folders

                // Folders come before files, each list in the order the result holds. Keys are the
                // paths, and LazyColumn needs keys to be unique, so a path must not occur twice
                // across both lists.
                items(
                    items = (result + base),
                    key = { item -> item.path },
                    itemContent = { item ->
                        FileListItem(
                            modifier = Modifier.testTag("file:${item.path}"),
                            file = item,
                        )
                    },
                )
            }
        },
    )
}
