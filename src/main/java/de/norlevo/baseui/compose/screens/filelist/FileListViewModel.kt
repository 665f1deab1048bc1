/*
 * Loads one gcode path of a printer and turns each emission of the load flow into State and into
 * the thumbnail hint flag. loadFiles must run before startPrint, because startPrint reads the file
 * from the current state. Dismissing the hint is kept in a flag of its own, so it lasts for the
 * life of the ViewModel.
 */
package de.norlevo.baseui.compose.screens.filelist

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.base.usecase.LoadFilesUseCase
import de.norlevo.octoapp.base.utils.FlowState
import de.norlevo.octoapp.engine.models.files.FileObject
import de.norlevo.octoapp.engine.models.files.FileOrigin
import de.norlevo.octoapp.engine.models.files.PrintStartSettings
import de.norlevo.octoapp.viewmodels.helper.startprint.StartPrintHelper
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The file or folder at one path of a printer, loaded through [LoadFilesUseCase], and the start of
 * a print of the file shown.
 */
class FileListViewModel(private val instanceId: String) : ViewModel() {

    private val loadFilesUseCase = SharedBaseInjector.get().loadFilesUseCase()
    private val startPrintHelper = StartPrintHelper(instanceId)
    /**
     * Starts as Loading with canStartPrint false, which is what callers see before the first
     * loadFiles.
     */
    private val mutableState = MutableStateFlow(State(FlowState.Loading<FileObject>()))
    /**
     * Kept apart from the hint flow, which every emission recomputes; without it, the next
     * emission would show the dismissed hint again.
     */
    private val thumbnailInformationDismissed = MutableStateFlow(false)
    private val mutableInformAboutThumbnails = MutableStateFlow(false)
    private var loadJob: Job? = null
    val state: StateFlow<State> = mutableState.asStateFlow()

    /**
     * True while the folder shown holds printable files of which none has a thumbnail, until
     * dismissed.
     */
    val informAboutThumbnails: StateFlow<Boolean> = mutableInformAboutThumbnails.asStateFlow()

    data class State(val state: FlowState<out FileObject>, val canStartPrint: Boolean = false)

    fun loadFiles(path: String, forceReload: Boolean, isFolder: Boolean) {
        // Cancelling the previous collector first means a reload or a new path can't be
        // overwritten by emissions of an older load.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            loadFilesUseCase.execute(LoadFilesUseCase.Params(FileOrigin.Gcode, instanceId, forceReload, isFolder, path)).collect { state ->
                val data = (state as? FlowState.Ready<out FileObject>)?.data
                // Only direct children count, and non-Ready states give an empty list.
                val printable = (data as? FileObject.Folder)?.children.orEmpty().filterIsInstance<FileObject.File>().filter { it.isPrintable }
                // Example: three printable files, none with thumbnails, gives true; if one has a
                // thumbnail, false; an empty folder gives false through isNotEmpty, since all() on
                // an empty list is true.
                mutableInformAboutThumbnails.value = !thumbnailInformationDismissed.value && printable.isNotEmpty() && printable.all { it.thumbnails.isEmpty() }
                // canStartPrint is true only for a Ready state holding a printable file; Loading,
                // errors and folders give false.
                mutableState.value = State(state = state, canStartPrint = (data as? FileObject.File)?.isPrintable == true)
            }
        }
    }

    suspend fun startPrint(materialConfirmed: Boolean, timelapseConfirmed: Boolean, printStartSettings: PrintStartSettings): StartPrintHelper.Result {
        // Throws IllegalArgumentException with "No file to print" unless the current state is
        // Ready and holds a file, so callers should check canStartPrint first.
        val file = requireNotNull((state.value.state as? FlowState.Ready<out FileObject>)?.data as? FileObject.File) { "No file to print" }
        return startPrintHelper.startPrint(file, materialConfirmed, timelapseConfirmed, printStartSettings)
    }

    fun dismissThumbnailInformation() {
        // Both flags are set: the first stops later emissions from showing the hint again, and the
        // second hides it at once.
        thumbnailInformationDismissed.value = true
        mutableInformAboutThumbnails.value = false
    }

    /**
     * Ignores modelClass and always builds a FileListViewModel for its instanceId, cast unchecked
     * to T.
     */
    class Factory(private val instanceId: String) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>) = FileListViewModel(instanceId) as T
    }
}
