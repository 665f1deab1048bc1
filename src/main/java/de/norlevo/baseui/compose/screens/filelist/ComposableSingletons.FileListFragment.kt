package de.norlevo.baseui.compose.screens.filelist

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.navigation.NavBackStackEntry
import de.norlevo.baseui.compose.framework.helpers.rememberPrinterConfig
import de.norlevo.baseui.compose.framework.locals.LocalOctoPrint
import de.norlevo.octoapp.base.UriLibrary

internal object `ComposableSingletons$FileListFragmentKt` {
    /**
     * Throws if instanceId is missing. A missing or blank decoded path becomes the root "/", and a
     * blank label becomes null. Folder is true only when there is no arguments bundle. A bundle
     * without the key gives false through Bundle.getBoolean.
     */
    internal val `lambda$2012681506`: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { backStackEntry ->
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

        CompositionLocalProvider(LocalOctoPrint provides config) {
            // This is built inside the provider, so LocalOctoPrint resolves to this instance's
            // config here.
            FileListScreen(
                controller = rememberFileListController(
                    path = path,
                    label = label,
                    folder = folder,
                )
            )
        }
    }

    /**
     * The search route needs only instanceId and throws if it is missing.
     */
    internal val `lambda$_720313607`: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { backStackEntry ->
        val instanceId = requireNotNull(backStackEntry.arguments?.getString("instanceId")) {
            "No instance Id!"
        }
        val config by rememberPrinterConfig(instanceId)

        CompositionLocalProvider(
            LocalOctoPrint provides config,
            content = `lambda$1868044217`,
        )
    }

    internal val `lambda$1868044217`: @Composable () -> Unit = {
        FileSearchScreen()
    }
}
