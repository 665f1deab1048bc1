package de.norlevo.baseui.compose.screens.filelist

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import de.norlevo.baseui.compose.framework.locals.LocalNestedScrollConnection
import de.norlevo.octoapp.viewmodels.FileSearchViewModelCore

internal object `ComposableSingletons$FileSearchScreenKt` {
    internal val `lambda$_876189051`: @Composable () -> Unit = {
    }

    internal val `lambda$1357814794`: @Composable (FileSearchViewModelCore.SearchResult) -> Unit = { searchResult ->
        val keyboardController = LocalSoftwareKeyboardController.current
        val listState = rememberLazyListState()
        val parentNestedScrollConnection = LocalNestedScrollConnection.current
        // Hides the keyboard as soon as the list gets scrolled
        val connection = object : NestedScrollConnection by parentNestedScrollConnection {
            // This runs on every pre-scroll, so the keyboard is hidden again each time it
            // reappears while scrolling.
            override fun onPreScroll(
                available: Offset,
                source: NestedScrollSource,
            ): Offset {
                keyboardController?.hide()
                // Everything except the keyboard hide goes to the parent, and the parent's answer
                // is returned unchanged. Outer scroll handling behaves as if this connection were
                // absent.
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
                // The content is remembered per searchResult, so the list content is rebuilt only
                // when a different result arrives.
                fun LazyListScope.() {
                    val base = searchResult.files
                    val result = searchResult.folders

                    // Folders are listed before files. Keys are paths, and LazyColumn throws on
                    // duplicate keys, so every path must be unique across both lists.
                    items(
                        items = (result + base),
                        key = { item -> item.path },
                        itemContent = { item ->
                            FileListItem(
                                reference = item,
                            )
                        },
                    )
                }
            },
        )
    }
}
