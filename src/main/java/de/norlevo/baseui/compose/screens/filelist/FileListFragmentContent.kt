package de.norlevo.baseui.compose.screens.filelist

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.navigation.NavBackStackEntry
import de.norlevo.baseui.compose.framework.helpers.rememberPrinterConfig
import de.norlevo.baseui.compose.framework.locals.LocalOctoPrint
import de.norlevo.octoapp.base.UriLibrary

/**
 * The "/files" destination. Throws if instanceId is missing. A missing or blank decoded path
 * becomes the root "/", and a blank label becomes null. Folder is true only when there is no
 * arguments bundle. A bundle without the key gives false through Bundle.getBoolean.
 */
@Composable
fun FileListFragmentContent(backStackEntry: NavBackStackEntry) {
    val instanceId = requireNotNull(backStackEntry.arguments?.getString("instanceId")) {
        "No instance Id!"
    }
    val path = backStackEntry.arguments?.getString("path")
        ?.let { UriLibrary.secureDecode(it) }
        ?.takeIf { it.isNotBlank() } ?: "/"
    val label = backStackEntry.arguments?.getString("label")
        ?.let { UriLibrary.secureDecode(it) }
        ?.takeIf { it.isNotBlank() }
    val folder = backStackEntry.arguments?.getBoolean("folder") ?: true
    val config by rememberPrinterConfig(instanceId)

    CompositionLocalProvider(LocalOctoPrint provides (config ?: return)) {
        // This is built inside the provider, so LocalOctoPrint resolves to this instance's
        // config here.
        FileListScreen(
            controller = rememberFileListController(
                path = path,
                display = label,
                isFolder = folder,
            )
        )
    }
}

/**
 * The search destination needs only instanceId and throws if it is missing.
 */
@Composable
fun FileSearchContent(backStackEntry: NavBackStackEntry) {
    val instanceId = requireNotNull(backStackEntry.arguments?.getString("instanceId")) {
        "No instance Id!"
    }
    val config by rememberPrinterConfig(instanceId)

    CompositionLocalProvider(
        LocalOctoPrint provides (config ?: return),
        content = { FileSearchScreen() },
    )
}
