/*
 * Hosts a Compose navigation graph for browsing a printer instance's files. onCreateView reads the
 * fragment arguments, picks the instance id, and builds a start route from the file's path and
 * folder flag. It then registers a file view destination and a search destination. A file actions
 * controller and the nav controller are supplied through composition locals, so content inside the
 * graph and the bottom actions bar can read them.
 */
package de.norlevo.baseui.compose.screens.filelist

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import de.norlevo.baseui.compose.framework.helpers.ComposeContent
import de.norlevo.baseui.compose.framework.locals.LocalOctoPrint
import de.norlevo.baseui.compose.screens.ComposeScreenFragment
import de.norlevo.baseui.compose.theme.LocalNavController
import de.norlevo.octoapp.base.UriLibrary
import de.norlevo.octoapp.engine.models.files.FileObject

class FileListFragment : ComposeScreenFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Captured because inside the NavHost builder lambda `this` is the NavGraphBuilder, and
        // the private destination functions must be called on the fragment.
        val activity = this
        return ComposeContent(this, null, composeInsets) {
            val args = FileListFragmentArgs.fromBundle(requireArguments())
            // A missing or blank id such as "" falls back to the id of the current OctoPrint
            // instance.
            val instanceId = args.instanceId?.takeIf { it.isNotBlank() } ?: LocalOctoPrint.current.id
            val navController = rememberNavController()
            val fileActionsController = rememberFileActionsController()
            val file = args.file
            // When no file is passed, the screen starts at the root path "/".
            val defaultPath = file?.path ?: "/"
            // Without a file the root folder is shown
            val defaultIsFolder = file == null || file is FileObject.Folder
            CompositionLocalProvider(
                LocalFileActionsController provides fileActionsController,
                LocalNavController provides remember(navController) { { navController } },
            ) {
                Box {
                    // The start destination is the encoded path and query of the file manager URI,
                    // which NavHost resolves against the routes registered in the builder below.
                    NavHost(
                        navController = navController,
                        startDestination = UriLibrary.getFileManagerUri(instanceId, defaultPath, null, defaultIsFolder).encodedPathAndQuery,
                        enterTransition = { slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Start) },
                        exitTransition = { slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Start) },
                        popEnterTransition = { slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.End) },
                        popExitTransition = { slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.End) },
                        builder = {
                            activity.fileDestination(this, instanceId, defaultPath, defaultIsFolder)
                            activity.searchDestination(this, instanceId)
                        },
                    )
                    // It comes after NavHost in the Box, so it draws on top of the navigation
                    // content, pinned to the bottom edge.
                    FileActionsBar(modifier = Modifier.fillMaxWidth().align(Alignment.BottomCenter))
                }
            }
        }
    }

    /**
     * Every query argument of this route has a default, so a route that leaves some of them out
     * still resolves. Missing values fall back to the instance, path and folder flag the screen
     * opened with.
     */
    private fun fileDestination(navGraphBuilder: NavGraphBuilder, initialInstanceId: String, defaultPath: String, defaultIsFolder: Boolean) {
        navGraphBuilder.composable(
            route = "/files?instanceId={instanceId}&path={path}&label={label}&folder={folder}",
            arguments = listOf(
                navArgument("instanceId") {
                    type = NavType.StringType
                    defaultValue = initialInstanceId
                },
                navArgument("path") {
                    type = NavType.StringType
                    // Encoded as the route carries it
                    defaultValue = UriLibrary.secureEncode(defaultPath)
                },
                navArgument("label") {
                    type = NavType.StringType
                    // The label is optional. A null default is only accepted because the argument
                    // is also marked nullable.
                    defaultValue = null
                    nullable = true
                },
                navArgument("folder") {
                    type = NavType.BoolType
                    defaultValue = defaultIsFolder
                },
            ),
            content = { FileListFragmentContent(it) },
        )
    }

    /**
     * The search route carries the instance id in its path. Its default is the instance the screen
     * opened with.
     */
    private fun searchDestination(navGraphBuilder: NavGraphBuilder, initialInstanceId: String) {
        navGraphBuilder.composable(
            route = "files/{instanceId}/search",
            arguments = listOf(
                navArgument("instanceId") {
                    type = NavType.StringType
                    defaultValue = initialInstanceId
                }
            ),
            content = { FileSearchContent(it) },
        )
    }
}
